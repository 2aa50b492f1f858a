/*
 * Draws a circular memory gauge with a label and a value text. When idle, it strokes a full white
 * circle. After start, a posted runnable raises a rotation angle about sixty times a second, and
 * each redraw paints a 270-degree arc with a sweep gradient, turned by that angle around the
 * center. onSizeChanged must run before the arc is drawn, because it sets the radius, center and
 * gradient. setText swaps the value and redraws, and stop ends the loop.
 */
package com.galnovio.gfan.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

@SuppressLint("NewApi")
public class SpeedView extends View {

  private int mRadius;
  private int mWidth, mHeight;
  private Paint mPaint;
  private Paint mTextPaint;
  private RectF mOval;
  private SweepGradient mSweepGradient;
  private Matrix mMatrix;

  /**
   * These pixel sizes are computed in field initializers, which run after the View constructor, so
   * getResources is already usable.
   */
  private int DEFAULT_MEMORY_TEXT_POSITION = dp2px(33);

  private int DEFAULT_MEMORY_NUMBER_POSITION = dp2px(39);

  private int DEFAULT_STROKE_WIDTH = dp2px(4);

  private String DEFAULT_AVAILABLE_MEMORY = "可用内存";

  private int halfWidth;

  private int halfHeight;
  private boolean isPlayAnimation = false;
  private String mCurrentMemory = "0M";
  private int mRotateDegress = 0;

  public SpeedView(Context context) {
    super(context);
    init(context, null);
  }

  /**
   * Each constructor calls init(), which creates the paints and the matrix.
   */
  public SpeedView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
    // Only the two-argument constructor switches to a software layer, and only above API 10.
    if (Build.VERSION.SDK_INT > 10) {
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
  }

  public SpeedView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs) {
    mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mPaint.setColor(0xffffffff);
    mPaint.setStrokeWidth(DEFAULT_STROKE_WIDTH);
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setStrokeCap(Paint.Cap.ROUND);

    mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mTextPaint.setColor(0xffffffff);
    mTextPaint.setTextSize(sp2px(14));
    mTextPaint.setTextAlign(Paint.Align.CENTER);
    mOval = new RectF();
    mMatrix = new Matrix();
  }

  /**
   * Rounds to the nearest pixel by adding 0.5 before truncating; for example, 33 dp at density 1.5
   * is 49.5, which gives 50.
   */
  public int dp2px(int dp) {
    return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
        getResources().getDisplayMetrics()) + 0.5f);
  }

  public boolean isCleaning() {
    return isPlayAnimation;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (isPlayAnimation) {
      mPaint.setShader(mSweepGradient);
      // The oval is centered on the origin because the canvas is translated to the view center
      // first, and it is inset by the stroke width.
      mOval.set(-mRadius + DEFAULT_STROKE_WIDTH, -mRadius + DEFAULT_STROKE_WIDTH, mRadius
          - DEFAULT_STROKE_WIDTH, mRadius - DEFAULT_STROKE_WIDTH);
      canvas.save();
      canvas.translate(halfWidth, halfHeight);
      canvas.rotate(mRotateDegress);
      // Starting at 135° and sweeping 270° clockwise ends at 45°, leaving a 90° gap at the bottom
      // before rotation.
      canvas.drawArc(mOval, 135, 270, false, mPaint);
      canvas.restore();
    } else {
      mPaint.setShader(null);
      canvas.drawCircle(halfWidth, halfHeight, mRadius - DEFAULT_STROKE_WIDTH, mPaint);
    }
    mTextPaint.setTextSize(sp2px(14));
    // Subtracting ascent plus descent moves the baseline down by about the text height, so the top
    // of the label lies near that offset.
    canvas.drawText(DEFAULT_AVAILABLE_MEMORY, mWidth / 2,
        DEFAULT_MEMORY_TEXT_POSITION - (mTextPaint.descent() + mTextPaint.ascent()), mTextPaint);
    mTextPaint.setTextSize(sp2px(26));
    canvas.drawText(mCurrentMemory, mWidth / 2, mHeight - DEFAULT_MEMORY_NUMBER_POSITION,
        mTextPaint);
  }

  @Override
  protected void onSizeChanged(int widthSize, int heightSize, int w, int h) {
    super.onSizeChanged(widthSize, heightSize, w, h);
    this.mWidth = widthSize;
    this.mHeight = heightSize;
    mRadius = Math.min(mWidth, mHeight) / 2;
    halfWidth = this.mWidth / 2;
    halfHeight = this.mHeight / 2;
    // The gradient is centered at the origin to match the translated canvas. It fades from
    // transparent at 0.25 of the turn to white at 0.45 and is turned by the matrix.
    mSweepGradient =
        new SweepGradient(0, 0, new int[] {0x00ffffff, 0xffffffff},
            new float[] {0.25f, 0.45f });
    mMatrix.postRotate(50f, 0, 0);
    mSweepGradient.setLocalMatrix(mMatrix);
  }

  public void setText(String text) {
    this.mCurrentMemory = text;
    invalidate();
  }

  public int sp2px(int sp) {
    return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources()
        .getDisplayMetrics()) + 0.5f);
  }

  /**
   * The flag check keeps repeated calls from posting a second runnable, which would double the
   * spin speed.
   */
  public void start() {
    if (!isPlayAnimation) {
      isPlayAnimation = true;
      post(new RotateRunnable());
      invalidate();
    }
  }

  /**
   * The runnable sees the cleared flag on its next run and stops reposting. The circle returns on
   * the next redraw, which this method does not request.
   */
  public void stop() {
    isPlayAnimation = false;
  }

  private class RotateRunnable implements Runnable {
    @Override
    public void run() {
      if (isPlayAnimation) {
        // Each step adds 10° and wraps to 0 at 360. With a delay of 1000 / 60 = 16 ms, one turn
        // takes 36 steps, about 0.58 s.
        mRotateDegress += 10;
        if (mRotateDegress >= 360) {
          mRotateDegress = 0;
        }
        invalidate();
        postDelayed(this, 1000 / 60);
      }
    }
  }

  public void clearMemory(long clearMemory) {
  }
}
