package android.support.v7.a;

public final class R
{
  public static final class dimen
  {
    public static final int fastscroll_default_thickness = 2131230738;
    public static final int fastscroll_margin = 2131230739;
    public static final int fastscroll_minimum_range = 2131230740;
    public static final int item_touch_helper_max_drag_scroll_per_frame = 2131230741;
    public static final int item_touch_helper_swipe_escape_max_velocity = 2131230742;
    public static final int item_touch_helper_swipe_escape_velocity = 2131230743;
  }
  
  public static final class styleable
  {
    public static final int[] RecyclerView = { 16842948, 16842993, 2130771975, 2130771976, 2130771977, 2130771978, 2130771979, 2130771980, 2130771981, 2130771982, 2130771983 };
    public static final int RecyclerView_android_descendantFocusability = 1;
    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_fastScrollEnabled = 6;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 9;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 10;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 7;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 8;
    public static final int RecyclerView_layoutManager = 2;
    public static final int RecyclerView_reverseLayout = 4;
    public static final int RecyclerView_spanCount = 3;
    public static final int RecyclerView_stackFromEnd = 5;
  }
}
