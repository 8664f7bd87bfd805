/*
 * Routes each static View helper to one implementation object, picked once by the running platform
 * level when the class loads. The implementations form a single inheritance chain from
 * ViewCompatBaseImpl up to ViewCompatApi26Impl. Each level overrides only the calls its platform
 * can answer directly and inherits the rest. The base class emulates the missing calls: delayed
 * posts replace frame callbacks, reflection reads private View fields, and a window token check
 * replaces the attachment query. Its reflection caches are static, so each lookup is shared by the
 * whole process and runs at most once, or until it fails.
 */
package android.support.v4.view;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.WeakHashMap;

public class LegacyViewCompat
{
  /**
   * Set once by the static block below and never reassigned here. Every public method forwards to
   * it, so behaviour depends on the device level, not on the caller.
   */
  static ViewCompatBaseImpl IMPL;
  
  static
  {
    int sdk = Build.VERSION.SDK_INT;
    // Levels are tested from highest down, so the first match gives the deepest subclass allowed.
    // For example, SDK_INT 22 fails the O, 24 and 23 tests and gets ViewCompatApi21Impl, which
    // inherits the 19, 17 and 16 overrides.
    if (android.support.v4.os.BuildCompat.isAtLeastO())
    {
      IMPL = new ViewCompatApi26Impl();
    }
    else if (sdk >= 24)
    {
      IMPL = new ViewCompatApi24Impl();
    }
    else if (sdk >= 23)
    {
      IMPL = new ViewCompatApi23Impl();
    }
    else if (sdk >= 21)
    {
      IMPL = new ViewCompatApi21Impl();
    }
    else if (sdk >= 19)
    {
      IMPL = new ViewCompatApi19Impl();
    }
    else if (sdk >= 18)
    {
      IMPL = new ViewCompatApi18Impl();
    }
    else if (sdk >= 17)
    {
      IMPL = new ViewCompatApi17Impl();
    }
    else if (sdk >= 16)
    {
      IMPL = new ViewCompatApi16Impl();
    }
    else if (sdk >= 15)
    {
      IMPL = new ViewCompatApi15Impl();
    }
    else
    {
      // Below level 15 every call comes from the base emulations.
      IMPL = new ViewCompatBaseImpl();
    }
  }
  
  public static void setImportantForAccessibility(View view, int mode)
  {
    // On the base implementation this does nothing, so below level 16 the mode is dropped.
    IMPL.setImportantForAccessibility(view, mode);
  }
  
  public static void setAccessibilityDelegate(View view, AccessibilityDelegateCompat delegate)
  {
    // A null delegate clears the view's delegate; otherwise the view receives the delegate's
    // bridge object.
    IMPL.setAccessibilityDelegate(view, delegate);
  }
  
  public static void postOnAnimation(View view, Runnable action)
  {
    // Below level 16 the action is posted after one frame delay instead of on the next animation
    // frame.
    IMPL.postOnAnimation(view, action);
  }
  
  public static void postOnAnimationDelayed(View view, Runnable action, long delayMillis)
  {
    IMPL.postOnAnimationDelayed(view, action, delayMillis);
  }
  
  public static boolean hasAccessibilityDelegate(View view)
  {
    // No subclass overrides this, so every level uses the base reflection check.
    return IMPL.hasAccessibilityDelegate(view);
  }
  
  public static boolean hasTransientState(View view)
  {
    // Always false below level 16.
    return IMPL.hasTransientState(view);
  }
  
  public static void postInvalidateOnAnimation(View view)
  {
    // Below level 16 this schedules a redraw straight away instead of at the next animation frame.
    IMPL.postInvalidateOnAnimation(view);
  }
  
  public static int getImportantForAccessibility(View view)
  {
    // Returns 0 below level 16, whatever mode was set.
    return IMPL.getImportantForAccessibility(view);
  }
  
  public static int getLayoutDirection(View view)
  {
    // Returns 0 below level 17.
    return IMPL.getLayoutDirection(view);
  }
  
  public static int getMinimumWidth(View view)
  {
    // Below level 16 this is read by reflection, and is 0 when that fails.
    return IMPL.getMinimumWidth(view);
  }
  
  public static int getMinimumHeight(View view)
  {
    return IMPL.getMinimumHeight(view);
  }
  
  public static void stopNestedScroll(View view)
  {
    // Below level 21 only views implementing NestedScrollingChild are stopped; other views are
    // left as they are.
    IMPL.stopNestedScroll(view);
  }
  
  public static Display getDisplay(View view)
  {
    // Below level 17 this is null for a view without a window token.
    return IMPL.getDisplay(view);
  }
  
  /**
   * Api15Impl, Api18Impl, Api23Impl, Api24Impl and Api26Impl add nothing. They act exactly as
   * their parent, so each branch of the static block has its own class.
   */
  @TargetApi(15)
  static class ViewCompatApi15Impl
    extends ViewCompatBaseImpl
  {}
  
  @TargetApi(16)
  static class ViewCompatApi16Impl
    extends ViewCompatApi15Impl
  {
    @Override
    public void setImportantForAccessibility(View view, int mode)
    {
      // Mode 4 is not supported before API 19; use 2 instead.
      if (mode == 4) {
        mode = 2;
      }
      view.setImportantForAccessibility(mode);
    }
    
    @Override
    public void postOnAnimation(View view, Runnable action)
    {
      view.postOnAnimation(action);
    }
    
    @Override
    public void postOnAnimationDelayed(View view, Runnable action, long delayMillis)
    {
      view.postOnAnimationDelayed(action, delayMillis);
    }
    
    @Override
    public boolean hasTransientState(View view)
    {
      return view.hasTransientState();
    }
    
    @Override
    public void postInvalidateOnAnimation(View view)
    {
      view.postInvalidateOnAnimation();
    }
    
    @Override
    public int getImportantForAccessibility(View view)
    {
      return view.getImportantForAccessibility();
    }
    
    @Override
    public int getMinimumWidth(View view)
    {
      return view.getMinimumWidth();
    }
    
    @Override
    public int getMinimumHeight(View view)
    {
      return view.getMinimumHeight();
    }
  }
  
  @TargetApi(17)
  static class ViewCompatApi17Impl
    extends ViewCompatApi16Impl
  {
    @Override
    public int getLayoutDirection(View view)
    {
      return view.getLayoutDirection();
    }
    
    @Override
    public Display getDisplay(View view)
    {
      return view.getDisplay();
    }
  }
  
  @TargetApi(18)
  static class ViewCompatApi18Impl
    extends ViewCompatApi17Impl
  {}
  
  @TargetApi(19)
  static class ViewCompatApi19Impl
    extends ViewCompatApi18Impl
  {
    /**
     * Passes mode 4 through unchanged, undoing the level 16 mapping above it in the chain.
     */
    @Override
    public void setImportantForAccessibility(View view, int mode)
    {
      view.setImportantForAccessibility(mode);
    }
    
    @Override
    public boolean isAttachedToWindow(View view)
    {
      return view.isAttachedToWindow();
    }
  }
  
  @TargetApi(21)
  static class ViewCompatApi21Impl
    extends ViewCompatApi19Impl
  {
    @Override
    public void stopNestedScroll(View view)
    {
      view.stopNestedScroll();
    }
  }
  
  @TargetApi(23)
  static class ViewCompatApi23Impl
    extends ViewCompatApi21Impl
  {}
  
  @TargetApi(24)
  static class ViewCompatApi24Impl
    extends ViewCompatApi23Impl
  {}
  
  @TargetApi(26)
  static class ViewCompatApi26Impl
    extends ViewCompatApi24Impl
  {}
  
  static class ViewCompatBaseImpl
  {
    /**
     * Cached reflective handles for the private minimum size fields. The matching fetched flag is
     * set even when the lookup fails, so a missing field is looked up only once and then yields 0
     * on every call.
     */
    private static Field minHeightField;
    private static boolean minHeightFieldFetched;
    private static Field minWidthField;
    private static boolean minWidthFieldFetched;
    /**
     * Shared across the process. The field is looked up on first use, and the failed flag is never
     * cleared here once set, so one failure disables the check for good.
     */
    static Field accessibilityDelegateField;
    static boolean accessibilityDelegateCheckFailed = false;
    WeakHashMap<View, Object> a = null;
    
    /**
     * The animator's frame delay serves as the length of one emulated frame.
     */
    long getFrameTime()
    {
      return ValueAnimator.getFrameDelay();
    }
    
    public void setImportantForAccessibility(View view, int mode) {}
    
    public void setAccessibilityDelegate(View view, AccessibilityDelegateCompat delegate)
    {
      view.setAccessibilityDelegate(delegate == null ? null : delegate.getBridge());
    }
    
    public void postOnAnimation(View view, Runnable action)
    {
      view.postDelayed(action, getFrameTime());
    }
    
    public void postOnAnimationDelayed(View view, Runnable action, long delayMillis)
    {
      // The frame delay is added to the caller's delay. For example, a frame delay of 10 ms and
      // delayMillis 100 post the action 110 ms out.
      view.postDelayed(action, getFrameTime() + delayMillis);
    }
    
    public boolean hasTransientState(View view)
    {
      return false;
    }
    
    public void postInvalidateOnAnimation(View view)
    {
      view.invalidate();
    }
    
    public int getImportantForAccessibility(View view)
    {
      return 0;
    }
    
    public int getMinimumWidth(View view)
    {
      // Read the private field once looked up; 0 when it is unavailable.
      if (!minWidthFieldFetched)
      {
        try
        {
          minWidthField = View.class.getDeclaredField("mMinWidth");
          minWidthField.setAccessible(true);
        }
        catch (NoSuchFieldException ignored) {}
        // Set outside the try so a missing field is not looked up again; minWidthField then stays
        // null and the method returns 0.
        minWidthFieldFetched = true;
      }
      if (minWidthField != null)
      {
        try
        {
          // The field holds an int, which Field.get returns boxed and the cast unboxes. A failure
          // while reading falls through to 0, and the read is tried again on the next call.
          return (Integer) minWidthField.get(view);
        }
        catch (Exception ignored) {}
      }
      return 0;
    }
    
    public int getMinimumHeight(View view)
    {
      // Read the private field once looked up; 0 when it is unavailable.
      if (!minHeightFieldFetched)
      {
        try
        {
          minHeightField = View.class.getDeclaredField("mMinHeight");
          minHeightField.setAccessible(true);
        }
        catch (NoSuchFieldException ignored) {}
        // Set even after a failed lookup, as for the width.
        minHeightFieldFetched = true;
      }
      if (minHeightField != null)
      {
        try
        {
          return (Integer) minHeightField.get(view);
        }
        catch (Exception ignored) {}
      }
      return 0;
    }
    
    public int getLayoutDirection(View view)
    {
      return 0;
    }
    
    public Display getDisplay(View view)
    {
      // The display returned is the window manager's default display, looked up through the view's
      // context.
      if (isAttachedToWindow(view)) {
        return ((WindowManager)view.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      }
      return null;
    }
    
    public boolean isAttachedToWindow(View view)
    {
      // A view holds a window token only while it is attached.
      return view.getWindowToken() != null;
    }
    
    public void stopNestedScroll(View view)
    {
      if (view instanceof NestedScrollingChild) {
        ((NestedScrollingChild)view).stopNestedScroll();
      }
    }
    
    public boolean hasAccessibilityDelegate(View view)
    {
      // Once the reflective lookup has failed, always report no delegate.
      if (accessibilityDelegateCheckFailed) {
        return false;
      }
      if (accessibilityDelegateField == null)
      {
        try
        {
          // Runs only while the cached field is null. Any Throwable here, not just
          // NoSuchFieldException, sets the failure flag.
          accessibilityDelegateField = View.class.getDeclaredField("mAccessibilityDelegate");
          accessibilityDelegateField.setAccessible(true);
        }
        catch (Throwable ignored)
        {
          accessibilityDelegateCheckFailed = true;
          return false;
        }
      }
      try
      {
        // True for any delegate object, whoever set it. A read failure also sets the flag, so
        // later calls return false without trying again.
        return accessibilityDelegateField.get(view) != null;
      }
      catch (Throwable ignored)
      {
        accessibilityDelegateCheckFailed = true;
        return false;
      }
    }
  }
}
