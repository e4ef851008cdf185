/*
 * Sizes a texture view to the largest box of a stored width-to-height ratio that fits the space it
 * is offered. setAspectRatio stores the mode and ratio and asks for a new layout, and onMeasure
 * applies them. Any other mode, or a ratio of zero or less, falls back to TextureView's own
 * measuring.
 */
package tv.seize.app.Broadcaster;

import android.content.Context;
import android.view.TextureView;

/**
 * Camera preview that keeps the video's aspect ratio.
 */
public class AspectTextureView extends TextureView {
  /** Fits the largest size of the ratio inside the space given. */
  public static final int MODE_INSIDE = 1;

  private int _mode = MODE_INSIDE;
  private double _ratio = 0;

  public AspectTextureView(Context context) {
    super(context);
  }

  public void setAspectRatio(int mode, double ratio) {
    _mode = mode;
    _ratio = ratio;
    requestLayout();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (_mode != MODE_INSIDE || _ratio <= 0) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    // Example: 800x800 at ratio 4/3 gives 800 > 1066.67, which is false, so the height becomes
    // round(800 / (4/3)) = 600; at 16/9 it becomes 450.
    if (width > height * _ratio) {
      width = (int) Math.round(height * _ratio);
    } else {
      height = (int) Math.round(width / _ratio);
    }
    setMeasuredDimension(width, height);
  }
}
