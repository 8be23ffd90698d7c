/*
 * Drives one row of a Wear list. The row is a single inflated layout whose children show text, a
 * round bullet with a small image, a scalable icon, or a custom view picked by the caller, and the
 * variants not in use are hidden. onFinishInflate looks up those children and installs the private
 * bullet drawable, so it must run before any setter. Each setter switches visibility and then
 * usually calls updateLayout, which sets icon margins and size from the watch shape and the
 * large-icon flags. The list calls the center callbacks to grow the centered row and shrink the
 * others. Every method reports entry and thrown errors to RT when its class's static toggle is
 * set, then rethrows.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Constructor;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.OnEnterToggle;
import com.jalnetra.backbone.runtime.OnThrowToggle;
import com.jalnetra.backbone.runtime.RT;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;

@UserClass
public class WearListItemLayout extends WearLinearLayout implements WearableListView.OnCenterProximityListener
{
  /**
   * Paints the bullet as a circle centred in its bounds, either solid or outlined, in one colour.
   * It is installed as the background of bulletCircleView, and the row later reaches it by casting
   * that background back to this type.
   */
  @UserClass
private static class ListBulletDrawable extends Drawable
  {
    /**
     * When set, each method of this class reports its entry and arguments to RT.onEnter before
     * running its body.
     */
    @OnEnterToggle private static boolean $ON_ENTER_TOGGLE;
    /**
     * When set, each method of this class passes any throwable and its arguments to RT.onThrow,
     * then rethrows it unchanged.
     */
    @OnThrowToggle private static boolean $ON_THROW_TOGGLE;

    @FieldMetadata(field = 623711761759069695L)
    private Context context;

    @FieldMetadata(field = -1390926686410187191L)
    private Paint paint;

    static {
      // Registers the class with RT once, when the class is loaded.
      RT.onClassInit(ListBulletDrawable.class, 128811805498835511L, 128811805498835511L); }

    public ListBulletDrawable(Context context)
    {
      try {
        if ($ON_ENTER_TOGGLE) RT.onEnter(3259650027903252055L, null, context); 
        this.context = context;

        // The paint starts as a filled, anti-aliased circle in the theme's action colour. The
        // 1-unit stroke width only shows once setBullet switches the style to STROKE.
        this.paint = new Paint();
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setStrokeWidth(1.0F);
        this.paint.setAntiAlias(true);
        this.paint.setColor(AndroidHelper.getThemeColor(context, R.attr.app_theme_action));
      } catch (Throwable $_t) { if ($ON_THROW_TOGGLE) RT.onThrow($_t, 3259650027903252055L, null, context);  throw $_t; }  } 
    /**
     * Swaps colour and fill style together and calls invalidateSelf so the hosting view redraws.
     * For example, setBullet(c, false) gives a one-unit outline ring in colour c.
     */
    @MethodMetadata(method=1306192236891495597L) public void setBullet(int color, boolean filled) { try { if ($ON_ENTER_TOGGLE) RT.onEnter(554743216905778208L, this, new Integer(color), new Boolean(filled)); 
        this.paint.setColor(color);
        this.paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
        invalidateSelf();
      } catch (Throwable $_t) { if ($ON_THROW_TOGGLE) RT.onThrow($_t, 554743216905778208L, this, new Integer(color), new Boolean(filled));  throw $_t; }  }

    @MethodMetadata(method=-2732296020044631576L) public void draw(Canvas canvas) { try { if ($ON_ENTER_TOGGLE) RT.onEnter(-1483021983129771511L, this, canvas); 
        // The radius uses integer division and is one less than half the height, so the edge stays
        // inside the bounds. With bounds 40 wide and 20 high, the centre is (20, 10) and the
        // radius is 9. The width does not limit the radius, so bounds wider than they are high
        // still give a circle sized by the height.
        float radius = getBounds().height() / 2 - 1;
        canvas.drawCircle(getBounds().width() / 2, getBounds().height() / 2, radius, this.paint);
      }
      catch (Throwable $_t)
      {
        if ($ON_THROW_TOGGLE) RT.onThrow($_t, -1483021983129771511L, this, canvas); 
        throw $_t;
      } }

    @MethodMetadata(method=40352335434213460L) public void setAlpha(int alpha)
    {
      try
      {
        if ($ON_ENTER_TOGGLE) RT.onEnter(-282379991806864535L, this, alpha); 
      } catch (Throwable $_t) {
        if ($ON_THROW_TOGGLE) RT.onThrow($_t, -282379991806864535L, this, new Integer(alpha));
        throw $_t;
      }
    }

    @MethodMetadata(method=-758316632415752205L) public void setColorFilter(ColorFilter cf)
    {
      try { if ($ON_ENTER_TOGGLE) RT.onEnter(-247880243217799500L, this, cf);
      }
      catch (Throwable $_t)
      {
        if ($ON_THROW_TOGGLE) RT.onThrow($_t, -247880243217799500L, this, cf);
        throw $_t;
      }
    }
    /**
     * Always reports TRANSLUCENT, since only the circle is painted and the corners of the bounds
     * stay uncovered.
     */
    @MethodMetadata(method=853839755505450480L) public int getOpacity() { try { if ($ON_ENTER_TOGGLE) RT.onEnter(173110357823076849L, this);  } catch (Throwable $_t) { if ($ON_THROW_TOGGLE) RT.onThrow($_t, 173110357823076849L, this);
        throw $_t;
      }return PixelFormat.TRANSLUCENT;
    }
  }
  /**
   * When set, each row method reports its entry and arguments to RT.onEnter.
   */
  @OnEnterToggle private static boolean $ON_ENTER_TOGGLE;
  /**
   * When set, each row method reports a throwable to RT.onThrow before rethrowing it.
   */
  @OnThrowToggle private static boolean $ON_THROW_TOGGLE;

  @FieldMetadata(field = 3504400223421206755L)
  private ImageView imageView;

  /**
   * Set by the icon setters: only the Bitmap overload can make it true. updateLayout uses it only
   * when canHaveLargeIcon is set.
   */
  @FieldMetadata(field = -4907745744505055933L)
  private boolean isLargeIcon;

  @FieldMetadata(field = 487461278983856265L)
  private ImageView bulletImageView;

  /**
   * The last tint passed to an icon setter. The grayscale helpers reuse it when they restore the
   * normal tint.
   */
  @FieldMetadata(field = 2826988939680977995L)
  private int tintColor;

  @FieldMetadata(field = -3430819206315567640L)
  private View bulletView;

  @FieldMetadata(field = -4373460121070350471L)
  private LinearLayout customView;

  @FieldMetadata(field = 1956934014339389427L)
  private LinearLayout customContainer;

  /**
   * Set by setAmbient. Ambient mode makes the background transparent and keeps off-centre text at
   * full opacity.
   */
  @FieldMetadata(field = 1011290257462517875L)
  private boolean isAmbient;

  /**
   * The colour the caller asked for, kept apart from the colour actually shown, so that leaving
   * ambient mode can restore it.
   */
  @FieldMetadata(field = 4819995408245126400L)
  private int backgroundColor = 0;

  @FieldMetadata(field = -5234768297216453196L)
  private View bulletCircleView;

  /**
   * Stored by setBulletIcon after a 0 colour has been replaced by the theme colour.
   * setBulletGrayScale uses it to undo the gray state.
   */
  @FieldMetadata(field = -4425487321957406848L)
  private int bulletColor;

  @FieldMetadata(field = -604720218461951079L)
  private boolean bulletFilled;

  @FieldMetadata(field = 2156993043764080291L)
  private TextView textView;

  /**
   * Once applyLargeIconLayout sets it, nothing here clears it. Without it, isLargeIcon has no
   * effect on the layout.
   */
  @FieldMetadata(field = -1452589673363579725L)
  private boolean canHaveLargeIcon;

  /**
   * The text view's typeface, captured at the first italic request. It stays null until then.
   */
  @FieldMetadata(field = -959446620627373887L)
  private Typeface tf;

  @MethodMetadata(method = 323679079578816135L)
  protected void onFinishInflate()
  {
    try { if ($ON_ENTER_TOGGLE) RT.onEnter(1846150625538864195L, this); 
      super.onFinishInflate();

      // The casts and the later calls assume the inflated layout holds all seven ids with these
      // view types. A missing id leaves a null field, and the next line or updateLayout then
      // fails.
      this.imageView = ((ImageView)findViewById(R.id.wlistItemImage));
      this.textView = ((TextView)findViewById(R.id.wlistItemText));
      this.customView = ((LinearLayout)findViewById(R.id.wlistCustomView));
      this.customContainer = ((LinearLayout)findViewById(R.id.wlistCustomContainer));
      this.bulletView = findViewById(R.id.wlistItemBullet);
      this.bulletCircleView = findViewById(R.id.wlistItemBulletCircle);
      this.bulletImageView = ((ImageView)findViewById(R.id.wlistItemBulletImage));

      // Rows start at 0.8 scale, the same as the non-centre state, so a row shows the shrunk look
      // before the list calls either position callback.
      this.imageView.setScaleX(0.8F);
      this.imageView.setScaleY(0.8F);

      // setBulletIcon and setBulletGrayScale cast this background back to ListBulletDrawable.
      // Replacing it with another drawable makes those casts throw.
      this.bulletCircleView.setBackground(new ListBulletDrawable(getContext()));
      this.bulletCircleView.setScaleX(0.8F);
      this.bulletCircleView.setScaleY(0.8F);

      updateLayout(); } 
    catch (Throwable $_t) { if ($ON_THROW_TOGGLE) RT.onThrow($_t, 1846150625538864195L, this);  throw $_t; }
   }

  public WearListItemLayout(Context context, AttributeSet attrs) {
    // Chains down to the three-argument constructor with defStyle 0. The RT entry report can only
    // run after the chained call returns, because this(...) must come first.
    this(context, attrs, 0);
    try { if ($ON_ENTER_TOGGLE) RT.onEnter(-24328867918551680L, null, context, attrs);  } catch (Throwable $_t) { if ($ON_THROW_TOGGLE) RT.onThrow($_t, -24328867918551680L, null, context, attrs);
      throw $_t; }  }

  public void onCenterPosition(boolean animate) {
    try { if ($ON_ENTER_TOGGLE) RT.onEnter(-1067483808597701880L, this, new Boolean(animate)); 
      // A duration of 0 applies the target scale at once through the same animator. The custom
      // container's alpha is set directly in both branches.
      this.bulletCircleView.animate().setDuration(animate ? 200L : 0L).scaleX(1.0F).scaleY(1.0F);
      this.imageView.animate().setDuration(animate ? 200L : 0L).scaleX(1.0F).scaleY(1.0F);
      if (animate)
        this.textView.animate().setDuration(200L).alpha(1.0F);
      else
        this.textView.setAlpha(1.0F);
      if (animate)
        this.customContainer.setAlpha(1.0F);
      else
        this.customContainer.setAlpha(1.0F);  }
    catch (Throwable $_t) {
      if ($ON_THROW_TOGGLE) RT.onThrow($_t, -1067483808597701880L, this, new Boolean(animate));
      throw $_t;
    }
  }

  public void onNonCenterPosition(boolean animate) {
    try { if ($ON_ENTER_TOGGLE) RT.onEnter(-1741958353182177715L, this, new Boolean(animate)); 
      this.bulletCircleView.animate().setDuration(animate ? 200L : 0L).scaleX(0.8F).scaleY(0.8F);
      this.imageView.animate().setDuration(animate ? 200L : 0L).scaleX(0.8F).scaleY(0.8F);
      // In ambient mode, off-centre text stays fully opaque rather than dimmed to 0.4. The icon
      // and bullet still shrink to 0.8 scale.
      if (this.isAmbient)
        this.textView.setAlpha(1.0F);
      else if (animate)
        this.textView.animate().setDuration(200L).alpha(0.4F);
      else
        this.textView.setAlpha(0.4F);
      if (animate)
        this.customContainer.setAlpha(0.3F);
      else
        this.customContainer.setAlpha(0.3F);  }
    catch (Throwable $_t) {
      if ($ON_THROW_TOGGLE) RT.onThrow($_t, -1741958353182177715L, this, new Boolean(animate));
      throw $_t;
    }
  }

  @MethodMetadata(method = 4261072613905020940L)
  private void setBulletGrayScale(boolean state) {
    try { if ($ON_ENTER_TOGGLE) RT.onEnter(3694737730718378848L, this, new Boolean(state)); 
      // With state true the circle is repainted in the disabled theme colour. With state false it
      // gets back the stored bulletColor, and the fill style is kept either way.
      int bc = state ? AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_action_disabled) : this.bulletColor;
      ((ListBulletDrawable)this.bulletCircleView.getBackground()).setBullet(bc, this.bulletFilled);
      // The small bullet image is grayed only for an outlined bullet. On a filled bullet it keeps
      // its normal tint even in the gray state.
      setImageTint(this.bulletImageView, (!this.bulletFilled) && (state), this.tintColor);  }
    catch (Throwable $_t) {
      if ($ON_THROW_TOGGLE) RT.onThrow($_t, 3694737730718378848L, this, new Boolean(state));
      throw $_t;
    }
  }

  @MethodMetadata(method = 2066092303128274999L)
  private void setImageGrayScale(boolean state) {
    try { if ($ON_ENTER_TOGGLE) RT.onEnter(-2668076590694593833L, this, new Boolean(state)); 
      setImageTint(this.imageView, state, this.tintColor);  }
    catch (Throwable $_t) {
      if ($ON_THROW_TOGGLE) RT.onThrow($_t, -2668076590694593833L, this, new Boolean(state));
      throw $_t;
    }
  }

  @MethodMetadata(method = -690077573264335284L)
  private void setImageTint(ImageView imageView, boolean state, int color) {
    try { if ($ON_ENTER_TOGGLE) RT.onEnter(-8366425000647940032L, this, imageView, new Boolean(state), new Integer(color)); 
      // Tints by MULTIPLY, so white pixels take the tint colour and transparent ones stay clear.
      // With state false, a colour of 0 removes any filter, so 0 means no tint, not transparent
      // black.
      if (state) {
        imageView.setColorFilter(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_action_disabled), PorterDuff.Mode.MULTIPLY);
      } else {
        if (color != 0)
          imageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        else
          imageView.setColorFilter(null); 
      }  }
    catch (Throwable $_t) {
      if ($ON_THROW_TOGGLE) RT.onThrow($_t, -8366425000647940032L, this, imageView, new Boolean(state), new Integer(color));
      throw $_t;
    }
  }

  /**
   * Every constructor ends here. Child lookups wait for onFinishInflate, because the children do
   * not exist yet.
   */
  public WearListItemLayout(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    try { if ($ON_ENTER_TOGGLE) RT.onEnter(-1200012166341416865L, null, context, attrs, new Integer(defStyle));  } catch (Throwable $_t) { if ($ON_THROW_TOGGLE) RT.onThrow($_t, -1200012166341416865L, null, context, attrs, new Integer(defStyle));
      throw $_t; }  }

  public void setItemBackgroundColor(int color) {
    try { if ($ON_ENTER_TOGGLE) RT.onEnter(-710376985466250883L, this, new Integer(color)); 
      this.backgroundColor = color;
      // While ambient is on, the new colour is only stored and the background stays transparent
      // until setAmbient(false).
      setBackgroundColor(this.isAmbient ? Color.TRANSPARENT : this.backgroundColor);  }
    catch (Throwable $_t) {
      if ($ON_THROW_TOGGLE) RT.onThrow($_t, -710376985466250883L, this, new Integer(color));
      throw $_t;
    }
  }

  public WearListItemLayout(Context context) {
    this(context, null);
    try { if ($ON_ENTER_TOGGLE) RT.onEnter(5338537155230750405L, null, context);  } catch (Throwable $_t) { if ($ON_THROW_TOGGLE) RT.onThrow($_t, 5338537155230750405L, null, context);
      throw $_t; }  }

  public View setCustomLayout(Class<? extends View> viewClass) {
    try { if ($ON_ENTER_TOGGLE) RT.onEnter(-2448034160529500001L, this, viewClass); 
      // A custom layout hides the text, the icon and the bullet.
      this.textView.setVisibility(View.GONE);
      this.customView.setVisibility(View.VISIBLE);
      this.imageView.setVisibility(View.GONE);
      this.bulletView.setVisibility(View.GONE);

      View result = null;

      // A child is matched only when its runtime class equals viewClass exactly, so a subclass
      // instance is not reused. All other children are hidden. If several children match, all are
      // shown and the last one is returned.
      for (int i = 0; i < this.customContainer.getChildCount(); i++) {
        View el = this.customContainer.getChildAt(i);
        if (el.getClass() == viewClass) {
          el.setVisibility(View.VISIBLE);
          result = el;
        }
        else {
          el.setVisibility(View.GONE);
        }

      }

      if (result == null) {
        // With no match, a new view is built through its public one-argument Context constructor.
        // A class without one, or a constructor that throws, ends up as a RuntimeException
        // wrapping the cause.
        try {
          Constructor constructor = viewClass.getConstructor(new Class[] { Context.class });
          result = (View)constructor.newInstance(new Object[] { getContext() });
        } catch (Exception e) {
          throw new RuntimeException(e);
        }

        // The height uses integer division: a full screen height of 320 gives 320 / 3 = 106, minus
        // 3, so 103. A view created this way keeps that height when it is reused later.
        int h = getFullWatchScreenHeight() / 3 - 3;

        // The custom view fills the container's width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h);

        this.customContainer.addView(result, params);
        result.setVisibility(View.VISIBLE);
      }

      // Returns the shown view so the caller can fill it. The same instance comes back on later
      // calls with the same class.
      updateLayout();

      return result;  } 
    catch (Throwable $_t) { if ($ON_THROW_TOGGLE) RT.onThrow($_t, -2448034160529500001L, this, viewClass); 
      throw $_t; }
  }

  /**
   * Non-italic shortcut. It restores the captured typeface if an earlier call made the text
   * italic.
   */
  public void setText(CharSequence text) {
    try { if ($ON_ENTER_TOGGLE) RT.onEnter(-137598261417207568L, this, text); 
      setText(text, false);  }
    catch (Throwable $_t) {
      if ($ON_THROW_TOGGLE) RT.onThrow($_t, -137598261417207568L, this, text);
      throw $_t;
    }
  }

  public void setText(CharSequence text, boolean isItalic)
  {
    try { if ($ON_ENTER_TOGGLE) RT.onEnter(66685103628885651L, this, text, new Boolean(isItalic)); 
      // Showing text hides the custom view, but the icon and bullet views keep whatever visibility
      // the icon setters gave them.
      this.textView.setVisibility(View.VISIBLE);
      this.customView.setVisibility(View.GONE);

      this.textView.setText(text);
      if (isItalic) {
        // The typeface is captured once, at the first italic request, so a later non-italic call
        // can restore it. Before any italic call tf is null and the typeface is left untouched.
        if (this.tf == null)
          this.tf = this.textView.getTypeface();
        this.textView.setTypeface(this.tf, Typeface.ITALIC);
      } else if (this.tf != null) {
        this.textView.setTypeface(this.tf);
      }  }
    catch (Throwable $_t) {
      if ($ON_THROW_TOGGLE) RT.onThrow($_t, 66685103628885651L, this, text, new Boolean(isItalic));
      throw $_t;
    }
  }

  public void setBulletIcon(int resId, int bulletColor, boolean bulletFilled, int tintColor) {
    try { if ($ON_ENTER_TOGGLE) RT.onEnter(3393922061891889689L, this, new Integer(resId), new Integer(bulletColor), new Boolean(bulletFilled), new Integer(tintColor)); 
      // The bullet variant replaces the plain icon: imageView is hidden and bulletView shown. A
      // resId of 0 or less shows the empty drawable, so the old image does not linger.
      this.isLargeIcon = false;
      this.tintColor = tintColor;

      this.customView.setVisibility(View.GONE);

      this.imageView.setVisibility(View.GONE);

      this.bulletView.setVisibility(View.VISIBLE);

      if (resId <= 0)
        this.bulletImageView.setImageResource(R.drawable.empty);
      else {
        this.bulletImageView.setImageResource(resId);
      }

      setImageTint(this.bulletImageView, false, tintColor);

      // A bulletColor of 0 means the theme's action colour. The stored value is that resolved
      // colour, so the gray state later restores the theme colour.
      if (bulletColor == 0) {
        bulletColor = AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_action);
      }

      this.bulletColor = bulletColor;
      this.bulletFilled = bulletFilled;

      ((ListBulletDrawable)this.bulletCircleView.getBackground()).setBullet(bulletColor, bulletFilled);

      updateLayout();  } 
    catch (Throwable $_t) { if ($ON_THROW_TOGGLE) RT.onThrow($_t, 3393922061891889689L, this, new Integer(resId), new Integer(bulletColor), new Boolean(bulletFilled), new Integer(tintColor)); 
      throw $_t; }
  }

  public void setImageIcon(int resId, int tintColor) {
    try { if ($ON_ENTER_TOGGLE) RT.onEnter(-3208196018319379656L, this, new Integer(resId), new Integer(tintColor)); 
      this.isLargeIcon = false;
      this.tintColor = tintColor;

      this.customView.setVisibility(View.GONE);

      this.bulletView.setVisibility(View.GONE);

      // A missing icon is INVISIBLE, so it keeps its place in the layout. The old image is
      // not replaced when resId is 0.
      this.imageView.setVisibility(resId == 0 ? View.INVISIBLE : View.VISIBLE);

      setImageTint(this.imageView, false, tintColor);

      if (resId != 0) {
        this.imageView.setImageResource(resId);
      }
      updateLayout();  } 
    catch (Throwable $_t) { if ($ON_THROW_TOGGLE) RT.onThrow($_t, -3208196018319379656L, this, new Integer(resId), new Integer(tintColor)); 
      throw $_t; }
  }

  /**
   * Like the resource overload, but it also records isLargeIcon. That flag changes the layout only
   * after applyLargeIconLayout, and a null bitmap keeps the old image, made invisible.
   */
  public void setImageIcon(Bitmap bitmap, boolean isLargeIcon, int tintColor) {
    try { if ($ON_ENTER_TOGGLE) RT.onEnter(8265461629521795728L, this, bitmap, new Boolean(isLargeIcon), new Integer(tintColor)); 
      this.isLargeIcon = isLargeIcon;
      this.tintColor = tintColor;

      this.customView.setVisibility(View.GONE);

      this.bulletView.setVisibility(View.GONE);

      // INVISIBLE rather than GONE keeps the icon's space, so the text stays aligned with rows
      // that do have an icon.
      this.imageView.setVisibility(bitmap == null ? View.INVISIBLE : View.VISIBLE);

      setImageTint(this.imageView, false, tintColor);

      if (bitmap != null) {
        this.imageView.setImageBitmap(bitmap);
      }
      updateLayout();  } 
    catch (Throwable $_t) { if ($ON_THROW_TOGGLE) RT.onThrow($_t, 8265461629521795728L, this, bitmap, new Boolean(isLargeIcon), new Integer(tintColor)); 
      throw $_t; }
  }

  /**
   * Unlike the other icon setters, this one neither changes tintColor nor calls updateLayout. It
   * only hides the icon, bullet and custom views.
   */
  public void setSpeechRecognitionIcon()
  {
    try { if ($ON_ENTER_TOGGLE) RT.onEnter(-526516562342486016L, this); 
      this.isLargeIcon = false;

      this.customView.setVisibility(View.GONE);

      this.bulletView.setVisibility(View.GONE);

      // No icon space is reserved here.
      this.imageView.setVisibility(View.GONE); } 
    catch (Throwable $_t)
    {
      if ($ON_THROW_TOGGLE) RT.onThrow($_t, -526516562342486016L, this); 
      throw $_t; }
  }

  @MethodMetadata(method = 3746186019907598624L)
  protected void onApplyWatchLayout() {
    try { if ($ON_ENTER_TOGGLE) RT.onEnter(-3931342411603266828L, this); 
      // Runs after the superclass has applied the watch layout, so that updateLayout's
      // isRoundWatch checks see the current shape.
      super.onApplyWatchLayout();
      updateLayout();  } 
    catch (Throwable $_t) { if ($ON_THROW_TOGGLE) RT.onThrow($_t, -3931342411603266828L, this); 
      throw $_t; }
  }

  public void applyLargeIconLayout() {
    try { if ($ON_ENTER_TOGGLE) RT.onEnter(-6889387959782868360L, this); 
      // Turns on large-icon sizing for this row for good. The recomputed layout then depends on
      // the row's current isLargeIcon.
      this.canHaveLargeIcon = true;
      updateLayout();  }
    catch (Throwable $_t) {
      if ($ON_THROW_TOGGLE) RT.onThrow($_t, -6889387959782868360L, this);
      throw $_t;
    }
  }

  // Icon margins and size depend on the watch shape and on the large icon mode.
  @MethodMetadata(method = -2088973064766591885L)
  private void updateLayout() {
    try {
      if ($ON_ENTER_TOGGLE) RT.onEnter(3663039767573719883L, this); 
      float squareMargin = 5.0F;
      float iconMarginLeft;
      float iconMarginRight;
      float iconSize;

      // Six cases come from the shape and the two flags, all in dp. For example, a round watch
      // with large icons allowed and isLargeIcon true gives left 10, right 5 and size 90. The same
      // flags on a square watch give 2, 3 and 70. Without large-icon mode a round watch uses 37, 8
      // and 50.
      if (isRoundWatch()) {
        if (!this.canHaveLargeIcon) {
          iconMarginLeft = 37.0F;
          iconMarginRight = 8.0F;
          iconSize = 50.0F;
        } else if (isLargeIcon) {
          iconMarginLeft = 10.0F;
          iconMarginRight = 5.0F;
          iconSize = 90.0F;
        } else {
          iconMarginLeft = 47.0F;
          iconMarginRight = 8.0F;
          iconSize = 50.0F;
        }
      } else {
        if (!this.canHaveLargeIcon) {
          iconMarginLeft = 7.0F;
          iconMarginRight = 8.0F;
          iconSize = 50.0F;
        } else if (isLargeIcon) {
          iconMarginLeft = 2.0F;
          iconMarginRight = 3.0F;
          iconSize = 70.0F;
        } else {
          iconMarginLeft = 17.0F;
          iconMarginRight = 8.0F;
          iconSize = 50.0F;
        }
      }

      AndroidHelper.setLayoutMarginLeftDp(this.imageView, iconMarginLeft);
      AndroidHelper.setLayoutMarginRightDp(this.imageView, iconMarginRight);
      AndroidHelper.setLayoutSizeDp(this.imageView, iconSize, iconSize);

      // The bullet gets the same margins as the icon so the two line up, but its size is left to
      // the inflated layout.
      AndroidHelper.setLayoutMarginLeftDp(this.bulletView, iconMarginLeft);
      AndroidHelper.setLayoutMarginRightDp(this.bulletView, iconMarginRight);

      // The custom view is inset 20 dp on each side on a round watch and 5 dp on a square one.
      // squareMargin holds the same 5 for the right side.
      AndroidHelper.setLayoutMarginLeftDp(this.customView, isRoundWatch() ? 20.0F : 5.0F);
      AndroidHelper.setLayoutMarginRightDp(this.customView, isRoundWatch() ? 20.0F : squareMargin); } 
    catch (Throwable $_t) {
      if ($ON_THROW_TOGGLE) RT.onThrow($_t, 3663039767573719883L, this); 
      throw $_t; }
  }

  public void setAmbient(boolean isAmbient)
  {
    try { if ($ON_ENTER_TOGGLE) RT.onEnter(1687513850982863211L, this, new Boolean(isAmbient)); 
      this.isAmbient = isAmbient;
      // Reapplies the stored colour, so switching ambient off restores whatever
      // setItemBackgroundColor last set, even if it was set during ambient mode.
      setBackgroundColor(this.isAmbient ? Color.TRANSPARENT : this.backgroundColor);  }
    catch (Throwable $_t) {
      if ($ON_THROW_TOGGLE) RT.onThrow($_t, 1687513850982863211L, this, new Boolean(isAmbient));
      throw $_t;
    }
  }
  static {
    // Registers the row class with RT once, when the class is loaded.
    RT.onClassInit(WearListItemLayout.class, 2231941357259919615L, 2231941357259919615L); }
}
