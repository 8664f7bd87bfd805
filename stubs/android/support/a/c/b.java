/*
 * Stand-in for the support library's accessibility delegate bridge, which support-compat 28.0.0
 * keeps package-private: android.support.a.c.f only asks it for the platform delegate.
 */
package android.support.a.c;

import android.view.View;

public class b
{
  private final View.AccessibilityDelegate delegate = new View.AccessibilityDelegate();

  public View.AccessibilityDelegate a()
  {
    return delegate;
  }
}
