package android.support.v4.view;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.WeakHashMap;

public class LegacyViewCompat
{
  static j a_4;
  
  static
  {
    int sdk = Build.VERSION.SDK_INT;
    if (android.support.v4.os.BuildCompat.isAtLeastO())
    {
      a_4 = new i();
    }
    else if (sdk >= 24)
    {
      a_4 = new h();
    }
    else if (sdk >= 23)
    {
      a_4 = new g();
    }
    else if (sdk >= 21)
    {
      a_4 = new f_2();
    }
    else if (sdk >= 19)
    {
      a_4 = new e();
    }
    else if (sdk >= 18)
    {
      a_4 = new d();
    }
    else if (sdk >= 17)
    {
      a_4 = new c();
    }
    else if (sdk >= 16)
    {
      a_4 = new b();
    }
    else if (sdk >= 15)
    {
      a_4 = new a();
    }
    else
    {
      a_4 = new j();
    }
  }
  
  public static void a(View view, int mode)
  {
    a_4.a(view, mode);
  }
  
  public static void a(View view, android.support.a.c.b delegate)
  {
    a_4.a(view, delegate);
  }
  
  public static void a(View view, Runnable action)
  {
    a_4.a(view, action);
  }
  
  public static void a(View view, Runnable action, long delayMillis)
  {
    a_4.a(view, action, delayMillis);
  }
  
  public static boolean a(View view)
  {
    return a_4.j(view);
  }
  
  public static boolean b(View view)
  {
    return a_4.a(view);
  }
  
  public static void c(View view)
  {
    a_4.b(view);
  }
  
  public static int d(View view)
  {
    return a_4.c(view);
  }
  
  public static int e(View view)
  {
    return a_4.f(view);
  }
  
  public static int f(View view)
  {
    return a_4.d(view);
  }
  
  public static int g(View view)
  {
    return a_4.e(view);
  }
  
  public static void h(View view)
  {
    a_4.i(view);
  }
  
  public static Display i(View view)
  {
    return a_4.g(view);
  }
  
  @TargetApi(15)
  static class a
    extends j
  {}
  
  @TargetApi(16)
  static class b
    extends a
  {
    @Override
    public void a(View view, int mode)
    {
      // Mode 4 is not supported before API 19; use 2 instead.
      if (mode == 4) {
        mode = 2;
      }
      view.setImportantForAccessibility(mode);
    }
    
    @Override
    public void a(View view, Runnable action)
    {
      view.postOnAnimation(action);
    }
    
    @Override
    public void a(View view, Runnable action, long delayMillis)
    {
      view.postOnAnimationDelayed(action, delayMillis);
    }
    
    @Override
    public boolean a(View view)
    {
      return view.hasTransientState();
    }
    
    @Override
    public void b(View view)
    {
      view.postInvalidateOnAnimation();
    }
    
    @Override
    public int c(View view)
    {
      return view.getImportantForAccessibility();
    }
    
    @Override
    public int d(View view)
    {
      return view.getMinimumWidth();
    }
    
    @Override
    public int e(View view)
    {
      return view.getMinimumHeight();
    }
  }
  
  @TargetApi(17)
  static class c
    extends b
  {
    @Override
    public int f(View view)
    {
      return view.getLayoutDirection();
    }
    
    @Override
    public Display g(View view)
    {
      return view.getDisplay();
    }
  }
  
  @TargetApi(18)
  static class d
    extends c
  {}
  
  @TargetApi(19)
  static class e
    extends d
  {
    @Override
    public void a(View view, int mode)
    {
      view.setImportantForAccessibility(mode);
    }
    
    @Override
    public boolean h(View view)
    {
      return view.isAttachedToWindow();
    }
  }
  
  @TargetApi(21)
  static class f_2
    extends e
  {
    @Override
    public void i(View view)
    {
      view.stopNestedScroll();
    }
  }
  
  @TargetApi(23)
  static class g
    extends f_2
  {}
  
  @TargetApi(24)
  static class h
    extends g
  {}
  
  @TargetApi(26)
  static class i
    extends h
  {}
  
  static class j
  {
    private static Field f;
    private static boolean g;
    private static Field d;
    private static boolean e;
    static Field b;
    static boolean c = false;
    WeakHashMap<View, Object> a = null;
    
    long a()
    {
      return ValueAnimator.getFrameDelay();
    }
    
    public void a(View view, int mode) {}
    
    public void a(View view, android.support.a.c.b delegate)
    {
      view.setAccessibilityDelegate(delegate == null ? null : delegate.a());
    }
    
    public void a(View view, Runnable action)
    {
      view.postDelayed(action, a());
    }
    
    public void a(View view, Runnable action, long delayMillis)
    {
      view.postDelayed(action, a() + delayMillis);
    }
    
    public boolean a(View view)
    {
      return false;
    }
    
    public void b(View view)
    {
      view.invalidate();
    }
    
    public int c(View view)
    {
      return 0;
    }
    
    public int d(View view)
    {
      // Read the private field once looked up; 0 when it is unavailable.
      if (!e)
      {
        try
        {
          d = View.class.getDeclaredField("mMinWidth");
          d.setAccessible(true);
        }
        catch (NoSuchFieldException ignored) {}
        e = true;
      }
      if (d != null)
      {
        try
        {
          return (Integer) d.get(view);
        }
        catch (Exception ignored) {}
      }
      return 0;
    }
    
    public int e(View view)
    {
      // Read the private field once looked up; 0 when it is unavailable.
      if (!g)
      {
        try
        {
          f = View.class.getDeclaredField("mMinHeight");
          f.setAccessible(true);
        }
        catch (NoSuchFieldException ignored) {}
        g = true;
      }
      if (f != null)
      {
        try
        {
          return (Integer) f.get(view);
        }
        catch (Exception ignored) {}
      }
      return 0;
    }
    
    public int f(View view)
    {
      return 0;
    }
    
    public Display g(View view)
    {
      if (h(view)) {
        return ((WindowManager)view.getContext().getSystemService("window")).getDefaultDisplay();
      }
      return null;
    }
    
    public boolean h(View view)
    {
      return view.getWindowToken() != null;
    }
    
    public void i(View view)
    {
      if ((view instanceof android.support.v4.view.NestedScrollingChild)) {
        ((android.support.v4.view.NestedScrollingChild)view).stopNestedScroll();
      }
    }
    
    public boolean j(View view)
    {
      // Once the reflective lookup has failed, always report no delegate.
      if (c) {
        return false;
      }
      if (b == null)
      {
        try
        {
          b = View.class.getDeclaredField("mAccessibilityDelegate");
          b.setAccessible(true);
        }
        catch (Throwable ignored)
        {
          c = true;
          return false;
        }
      }
      try
      {
        return b.get(view) != null;
      }
      catch (Throwable ignored)
      {
        c = true;
        return false;
      }
    }
  }
}
