/*
 * Holds exactly one screen view at a time, filling the width and using a fixed height taken from
 * WatchLayout.fullWatchScreenHeight. Callers build it with any of the three view constructors and
 * then hand it a screen through setScreen, which detaches that view from any earlier parent before
 * adding it here.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.jalnetra.backbone.runtime.OnEnterToggle;
import com.jalnetra.backbone.runtime.OnThrowToggle;
import com.jalnetra.backbone.runtime.RT;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.wear.util.WatchLayout;

@UserClass
public class FormFullScreenView extends FormView
{

    @OnEnterToggle
    private static boolean $ON_ENTER_TOGGLE;

    @OnThrowToggle
    private static boolean $ON_THROW_TOGGLE;

    static
    {
        RT.onClassInit( FormFullScreenView.class, 1303330375149291215l, 1303330375149291215l );
    }


    public FormFullScreenView( Context context )
    {
        // Java requires the superclass constructor to run first, so it sits outside the try block:
        // the entry check below only runs once FormView is built, and an exception from super is
        // not caught here.
        super( context );
        try
        {
            if( FormFullScreenView.$ON_ENTER_TOGGLE )
                RT.onEnter( 3266310995643266397l, null, context );
        }
        catch( Throwable t )
        {
            if ( FormFullScreenView.$ON_THROW_TOGGLE )
                RT.onThrow( t, 3266310995643266397l, null, context );
            throw t;
        }
    }

    public FormFullScreenView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        try
        {
            if( FormFullScreenView.$ON_ENTER_TOGGLE )
                RT.onEnter( 14462224343763976l, null, context, attrs );
        }
        catch( Throwable t )
        {
            if ( FormFullScreenView.$ON_THROW_TOGGLE )
                RT.onThrow( t, 14462224343763976l, null, context, attrs );
            throw t;
        }
    }

    public FormFullScreenView( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        try
        {
            if( FormFullScreenView.$ON_ENTER_TOGGLE )
                RT.onEnter( 4896526770227499375l, null, context, attrs, new Integer(defStyle) );
        }
        catch( Throwable t )
        {
            if ( FormFullScreenView.$ON_THROW_TOGGLE )
                RT.onThrow( t, 4896526770227499375l, null, context, attrs, new Integer(defStyle) );
            throw t;
        }
    }


    /**
     * Replaces whatever this view currently holds with the given screen; a null screen fails at
     * getParent with a NullPointerException, which the catch block rethrows.
     */
    public void setScreen( View screen )
    {
        try
        {
            if( FormFullScreenView.$ON_ENTER_TOGGLE )
                RT.onEnter( -849912287326130875l, this, screen );
            // Android refuses to add a view that still has a parent, so the screen is first taken
            // out of its old container, even when that container is this view.
            if ( screen.getParent() instanceof ViewGroup )
                ( (ViewGroup)screen.getParent() ).removeView( screen );
            // Clearing every child first keeps at most one screen inside at any time.
            removeAllViews();
            // The height is always the fixed full-watch height.
            addView( screen, ViewGroup.LayoutParams.MATCH_PARENT, WatchLayout.fullWatchScreenHeight );
        }
        catch( Throwable t )
        {
            if ( this.$ON_THROW_TOGGLE )
                RT.onThrow( t, -849912287326130875l, this, screen );
            throw t;
        }
    }
}
