/*
 * Reports vertical scrolling to one registered listener: on each scroll change, onScrollChanged
 * hands the current Y offset to the listener set through setOnScrollListener and then lets
 * ScrollView run its normal handling. The listener field is the only per-instance state, and while
 * it is null, scrolling behaves exactly as in a plain ScrollView.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.OnEnterToggle;
import com.jalnetra.backbone.runtime.OnThrowToggle;
import com.jalnetra.backbone.runtime.RT;
import com.jalnetra.backbone.runtime.UserClass;

@UserClass
public class ListenerScrollView extends ScrollView
{

    @OnEnterToggle
    private static boolean $ON_ENTER_TOGGLE;

    @OnThrowToggle
    private static boolean $ON_THROW_TOGGLE;

    static
    {
        RT.onClassInit( ListenerScrollView.class, -953230816782939997l, -953230816782939997l );
    }


    /**
     * Only one listener is held; registering another overwrites it, and null turns notifications
     * off.
     */
    @FieldMetadata( field = 2934353676795888875l )
    private OnScrollListener listener;

    public ListenerScrollView( Context context )
    {
        // The superclass constructor must run first, so it lies outside the try block and its
        // exceptions reach the caller unchanged.
        super( context );
        try
        {
            if( ListenerScrollView.$ON_ENTER_TOGGLE )
                RT.onEnter( -4079921301575109264l, null, context );
        }
        catch( Throwable t )
        {
            if ( ListenerScrollView.$ON_THROW_TOGGLE )
                RT.onThrow( t, -4079921301575109264l, null, context );
            throw t;
        }
    }

    public ListenerScrollView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        try
        {
            if( ListenerScrollView.$ON_ENTER_TOGGLE )
                RT.onEnter( -612067229521440497l, null, context, attrs );
        }
        catch( Throwable t )
        {
            if ( ListenerScrollView.$ON_THROW_TOGGLE )
                RT.onThrow( t, -612067229521440497l, null, context, attrs );
            throw t;
        }
    }

    public ListenerScrollView( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        try
        {
            if( ListenerScrollView.$ON_ENTER_TOGGLE )
                RT.onEnter( -704702086492937220l, null, context, attrs, new Integer(defStyle) );
        }
        catch( Throwable t )
        {
            if ( ListenerScrollView.$ON_THROW_TOGGLE )
                RT.onThrow( t, -704702086492937220l, null, context, attrs, new Integer(defStyle) );
            throw t;
        }
    }


    @Override
    @MethodMetadata( method = 929032168962777840l )
    protected void onScrollChanged( int l, int t, int oldl, int oldt )
    {
        try
        {
            if( ListenerScrollView.$ON_ENTER_TOGGLE )
                RT.onEnter( 214746339979718197l, this, new Integer(l), new Integer(t), new Integer(oldl), new Integer(oldt) );
            // The listener receives getScrollY() instead of the t argument; scrolling down from y
            // 0 to y 300, for example, reports 300. Because it is called before super, a failing
            // listener prevents the superclass handling and its exception is rethrown below.
            if ( listener != null )
            {
                listener.onScrollChanged( getScrollY() );
            }
            super.onScrollChanged( l, t, oldl, oldt );
        }
        catch( Throwable t1 )
        {
            // Named t1 since t is the vertical position parameter; the throwable is rethrown
            // whether or not it is reported.
            if ( ListenerScrollView.$ON_THROW_TOGGLE )
                RT.onThrow( t1, 214746339979718197l, this, new Integer(l), new Integer(t), new Integer(oldl), new Integer(oldt) );
            throw t1;
        }
    }


    /**
     * Keeps the listener for future scroll events; nothing is called at registration time.
     */
    public void setOnScrollListener( ListenerScrollView.OnScrollListener listener )
    {
        try
        {
            if( ListenerScrollView.$ON_ENTER_TOGGLE )
                RT.onEnter( 5802503589253131900l, this, listener );
            this.listener = listener;
        }
        catch( Throwable t )
        {
            if ( this.$ON_THROW_TOGGLE )
                RT.onThrow( t, 5802503589253131900l, this, listener );
            throw t;
        }
    }


    /**
     * Callback for vertical scrolling; the value is the view's Y scroll offset in pixels when the
     * change happened.
     */
    public interface OnScrollListener
    {
        void onScrollChanged( final int currentVerticalPosition );
    }
}
