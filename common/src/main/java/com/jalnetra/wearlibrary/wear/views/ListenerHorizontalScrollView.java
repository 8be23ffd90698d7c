/*
 * Reports horizontal scrolling to one registered listener: each time the view scrolls,
 * onScrollChanged passes the current X offset to the listener set through setOnScrollListener and
 * then lets HorizontalScrollView do its usual handling. The listener field is the only
 * per-instance state, and while it is null, scrolling behaves exactly as in a plain
 * HorizontalScrollView.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.OnEnterToggle;
import com.jalnetra.backbone.runtime.OnThrowToggle;
import com.jalnetra.backbone.runtime.RT;
import com.jalnetra.backbone.runtime.UserClass;

@UserClass
public class ListenerHorizontalScrollView extends HorizontalScrollView
{

    @OnEnterToggle
    private static boolean $ON_ENTER_TOGGLE;

    @OnThrowToggle
    private static boolean $ON_THROW_TOGGLE;

    static
    {
        RT.onClassInit( ListenerHorizontalScrollView.class, -1380017273454308655l, -1380017273454308655l );
    }


    /**
     * Single receiver of scroll updates; null means nobody is told, and each call to
     * setOnScrollListener replaces the previous one.
     */
    @FieldMetadata( field = -217225855379719069l )
    private OnScrollListener listener;

    public ListenerHorizontalScrollView( Context context )
    {
        // The superclass constructor must come first, so it stays outside the try block and any
        // exception it throws passes straight to the caller.
        super( context );
        try
        {
            if( ListenerHorizontalScrollView.$ON_ENTER_TOGGLE )
                RT.onEnter( -2256547689072684812l, null, context );
        }
        catch( Throwable t )
        {
            if ( ListenerHorizontalScrollView.$ON_THROW_TOGGLE )
                RT.onThrow( t, -2256547689072684812l, null, context );
            throw t;
        }
    }

    public ListenerHorizontalScrollView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        try
        {
            if( ListenerHorizontalScrollView.$ON_ENTER_TOGGLE )
                RT.onEnter( 624576953359911157l, null, context, attrs );
        }
        catch( Throwable t )
        {
            if ( ListenerHorizontalScrollView.$ON_THROW_TOGGLE )
                RT.onThrow( t, 624576953359911157l, null, context, attrs );
            throw t;
        }
    }

    public ListenerHorizontalScrollView( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        try
        {
            if( ListenerHorizontalScrollView.$ON_ENTER_TOGGLE )
                RT.onEnter( 48000623390856120l, null, context, attrs, new Integer(defStyle) );
        }
        catch( Throwable t )
        {
            if ( ListenerHorizontalScrollView.$ON_THROW_TOGGLE )
                RT.onThrow( t, 48000623390856120l, null, context, attrs, new Integer(defStyle) );
            throw t;
        }
    }


    @Override
    @MethodMetadata( method = -258104277744847872l )
    protected void onScrollChanged( int l, int t, int oldl, int oldt )
    {
        try
        {
            if( ListenerHorizontalScrollView.$ON_ENTER_TOGGLE )
                RT.onEnter( -961875934552922575l, this, new Integer(l), new Integer(t), new Integer(oldl), new Integer(oldt) );
            // The listener gets getScrollX() rather than the l argument; for example, scrolling
            // from x 0 to x 120 reports 120. It runs before super, so an exception from the
            // listener skips the superclass handling and is rethrown below.
            if ( listener != null )
            {
                listener.onScrollChanged( getScrollX() );
            }
            super.onScrollChanged( l, t, oldl, oldt );
        }
        catch( Throwable t1 )
        {
            // The catch variable is named t1 because t already names the vertical position
            // parameter; the throwable is always rethrown after the optional report.
            if ( ListenerHorizontalScrollView.$ON_THROW_TOGGLE )
                RT.onThrow( t1, -961875934552922575l, this, new Integer(l), new Integer(t), new Integer(oldl), new Integer(oldt) );
            throw t1;
        }
    }


    /**
     * Stores the listener for later scroll events only; no callback fires on registration, and
     * passing null stops further notifications.
     */
    public void setOnScrollListener( ListenerHorizontalScrollView.OnScrollListener listener )
    {
        try
        {
            if( ListenerHorizontalScrollView.$ON_ENTER_TOGGLE )
                RT.onEnter( -2570707614021916185l, this, listener );
            this.listener = listener;
        }
        catch( Throwable t )
        {
            if ( this.$ON_THROW_TOGGLE )
                RT.onThrow( t, -2570707614021916185l, this, listener );
            throw t;
        }
    }


    /**
     * Callback for horizontal scrolling; the argument is the view's X scroll offset in pixels at
     * the moment of the change.
     */
    public interface OnScrollListener
    {
        void onScrollChanged( int currentHorizontalPosition );
    }
}
