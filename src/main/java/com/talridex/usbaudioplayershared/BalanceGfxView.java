/*
 * A custom view that paints a dark panel with two icon toggles and a horizontal balance slider,
 * and passes touches on them to a bound service binder. onSizeChanged lays out the hit rectangles
 * and slider ends from the view width, and onDraw paints nothing until that has run and
 * BalanceFragment.getInstance() is non-null. A touch-down in upperRect or lowerRect flips the
 * service's mono or balance flag, and one in sliderRect maps x to [-1..1] and starts a drag that
 * later move and release events continue. The draw helpers read the service flags on every pass,
 * so a toggle only looks changed after invalidate().
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BalanceGfxView extends View {
	Paint paint = new Paint();
	RectF bounds = new RectF();

	/**
	 * Static and shared by every instance; the constructor overwrites it with the display density,
	 * so the last view built wins. dp rounds half up, e.g. at density 2.625, dp(22) = (int)(57.75
	 * + 0.5) = 58.
	 */
	public static float density = 60.0f;
	public static int dp(float value) {
		return (int)(value * density + 0.5);
	}

	private int accentColor;
	private int trackColor;
	private int sliderLeft;
	private int sliderRight;

	public BalanceGfxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ImageProvider.getInstance().setResources(getResources());
		// Must be set before onSizeChanged, because every rectangle is built with dp.
		density = getResources().getDisplayMetrics().density;
		ErrorReporter.initColorPalette();
		setupTouchListener();
	}

	boolean touching = false;
	public int downX, downY;
	int dragOffset = 0;
	int startX = 0;
	int startY = 0;
	int lastX = -1;
	int lastY = -1;
	private int activePointer = -1;

	private float clamp(float v) {
		if (v < -1.0f) return -1.0f;
		if (v >  1.0f) return  1.0f;
		return v;
	}

	private void handleTouchDown(int x, int y) {
		// The rectangles set in onSizeChanged sit one below another (12..48, 74..110 and 136..174
		// dp), so a point hits at most one. With no service, a touch-down changes nothing and
		// starts no drag.
		if (upperRect.contains(x, y)) {
			if (service != null) {
				try {
					boolean r = service.isMonoEnabled();
					service.setMonoEnabled(!r);
					invalidate();    // force redraw -- otherwise button is not updated
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (lowerRect.contains(x, y)) {
			if (service != null) {
				try {
					boolean s = service.isBalanceEnabled();
					service.setBalanceEnabled(!s);
					invalidate();    // force redraw -- otherwise button is not updated
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (sliderRect.contains(x, y)) {
			if (service != null) {
				try {
					setBalanceFromX(x);
					// A drag only starts on the slider when a service is connected, so a later
					// move or release never calls setBalanceFromX without one.
					dragging = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returning true while dragging consumes the move event.
	 */
	private boolean handleTouchMove(int x, int y) {
		if (dragging) {
			setBalanceFromX(x);
			return true;
		}
		return activePointer != -1;
	}

	private void handleTouchUp(int x, int y) {
		if (dragging) setBalanceFromX(x);
		activePointer = -1;
		dragging = false;
	}

	private void setupTouchListener() {
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					int action = event.getActionMasked();
					int x = (int)event.getX();
					int y = (int)event.getY();

					// Records where the gesture began, and marks it live so later move events are
					// handled.
					if (action == MotionEvent.ACTION_DOWN && event.getActionIndex() == 0) {
						startX = x; startY = y; lastX = x; lastY = y;
						touching = true; downX = x; downY = y;
						handleTouchDown(x, y);
						return true;
					}

					if (action == MotionEvent.ACTION_MOVE && touching) {
						// A move with unchanged coordinates is not consumed. dragOffset gathers
						// the opposite of horizontal motion, e.g. a move from x=100 to x=130
						// subtracts 30.
						if (x != lastX || y != lastY) {
							dragOffset -= (x - lastX);
							lastX = x; lastY = y;
							return handleTouchMove(x, y);
						}
						return false;
					}

					// A secondary finger lifting also ends the gesture and any slider drag, even
					// while another pointer is still down.
					if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
							|| action == MotionEvent.ACTION_CANCEL) {
						touching = false; lastX = -1; lastY = -1;
						handleTouchUp(x, y);
						return true;
					}
				} catch (Exception ex) { return false; }
				return false;
			}
		});
	}

	private void onServiceReady() { }

	/**
	 * Set only in handleTouchDown after the service check, and cleared on every up or cancel.
	 */
	private boolean dragging = false;

	// Maps an x position on the slider to a value in [-1..1]
	private void setBalanceFromX (int x) {
		try {
			// Example at width 1080 with sliderLeft = 44: the span is 992, x=540 gives
			// (496/992)*2-1 = 0, x=44 gives -1, and touches past either end clamp to -1 or 1.
			float n = clamp(((x - sliderLeft) / (float)(sliderRight - sliderLeft)) * 2f - 1f);
			service.setVolume(n);
			invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---- hit/draw rects ----
	private Rect upperRect = new Rect();
	private Rect lowerRect = new Rect();
	private Rect sliderRect = new Rect();
	private RectF barRect = new RectF();

	void drawPanLabel(Canvas canvas) {
		try {
			paint.setColor(Color.rgb(140,141,142));
			paint.setTextSize(dp(16));
			paint.setStyle(Paint.Style.FILL);

			if (service.isMonoEnabled()) {
				// In mono mode the label is the fixed word "Pan"; otherwise it is the localized
				// text from the fragment.
				canvas.drawText("Pan", dp(24), lowerRect.top + dp(17), paint);
			} else {
				String skipCrossfadeLabel = BalanceFragment.getInstance().getString(StringIds.balanceLabel);
				canvas.drawText(skipCrossfadeLabel, dp(24), lowerRect.top + dp(17), paint);
			}

			paint.setStyle(Paint.Style.STROKE);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	void drawBalanceBar(Canvas canvas) {
		try {
			paint.setColor(Color.rgb(140,141,142));
			paint.setTextSize(dp(16));
			paint.setStyle(Paint.Style.FILL);

			String skipCrossfadeLabel = BalanceFragment.getInstance().getString(StringIds.balanceLabel);

			if (service.isMonoEnabled())
				skipCrossfadeLabel = "Pan";

			float labelWidth = paint.measureText(skipCrossfadeLabel);
			// Centres the caption horizontally across the whole view width.
			float cx = (getWidth() - labelWidth) / 2.0f;

			canvas.drawText(skipCrossfadeLabel, cx, sliderRect.top - dp(1), paint);

			// Slider captions (full left -> full right)
			canvas.drawText("L", sliderLeft, sliderRect.top + dp(46), paint);
			float widthR = paint.measureText("R");
			canvas.drawText("R", sliderRight - widthR, sliderRect.top + dp(46), paint);

			if (this.service != null) {
				// An enabled flag shows iconBitmap and a disabled one shows logoBitmap, drawn at
				// the rectangle's top-left corner.
				Bitmap skipIconBitmap = this.service.isBalanceEnabled()
						? ImageProvider.getInstance().iconBitmap
						: ImageProvider.getInstance().logoBitmap;
				canvas.drawBitmap(skipIconBitmap, lowerRect.left, lowerRect.top, paint);

				// Track
				paint.setColor(trackColor);
				paint.setStyle(Paint.Style.FILL);
				int y = sliderRect.top + dp(16);
				barRect.set(sliderLeft, y, sliderRight, y + dp(3));
				canvas.drawRoundRect(barRect, dp(2), dp(2), paint);

				// Balance position (-1.0 to 1.0)
				if (this.service != null) {
					// Map [-1..1] -> [0..1]
					float rate = (this.service.getBalance() + 1f) / 2f;
					if (rate < 0f) rate = 0f; else if (rate > 1f) rate = 1f;

					// Filled portion
					int progressW = (int)(rate * (sliderRight - sliderLeft));
					if (progressW > 0) {
						paint.setColor(accentColor);
						barRect.set(sliderLeft, y, sliderLeft + progressW, y + dp(3));
						canvas.drawRoundRect(barRect, dp(2), dp(2), paint);
					}

					// Value label under the slider
					paint.setColor(accentColor);
					// String.format uses the default locale, so the decimal separator may be a
					// comma.
					String rateStr = String.format("%.2f", this.service.getBalance());
					float rw = paint.measureText(rateStr);
					canvas.drawText(rateStr,
							(getWidth() - rw) / 2f,
							sliderRect.top + dp(46),
							paint);
				}
			}

			paint.setStyle(Paint.Style.STROKE);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	void drawToggle(Canvas canvas) {
		try {
			paint.setColor(Color.rgb(140,141,142));
			paint.setTextSize(dp(16));
			paint.setStyle(Paint.Style.FILL);
			String streamCrossfadeLabel = BalanceFragment.getInstance().getString(StringIds.panToggleLabel);
			canvas.drawText(streamCrossfadeLabel, dp(24), upperRect.top + dp(17), paint);
			paint.setStyle(Paint.Style.STROKE);

			Bitmap skipIconBitmap = this.service.isMonoEnabled()
					? ImageProvider.getInstance().iconBitmap
					: ImageProvider.getInstance().logoBitmap;
			canvas.drawBitmap(skipIconBitmap, upperRect.left, upperRect.top, paint);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Drawing before onSizeChanged would use empty rectangles and zero slider ends, so the
		// frame is skipped until sizing is done.
		if (paint == null || !sized || BalanceFragment.getInstance() == null) return;
		paint.setColor(Color.rgb(43,44,46));
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

		// Upper toggle
		drawToggle(canvas);

		// Lower toggle label
		drawPanLabel(canvas);

		// Balance slider
		drawBalanceBar(canvas);
	}

	private boolean sized = false;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Geometry depends only on width. The toggles take a 64 dp strip at the right edge, and
		// the slider spans the width less 22 dp on each side.
		sized = true;

		// visual/layout constants
		accentColor = AppConfig.accentColor;
		trackColor  = Color.rgb(60,60,60);

		// section geometry
		sliderLeft  = dp(22);
		sliderRight = getWidth() - sliderLeft;

		// persistent hit/draw rects
		upperRect.set(getWidth() - dp(64), dp(12), getWidth(), dp(48));

		lowerRect.set(getWidth() - dp(64), dp(74), getWidth(), dp(110));
		sliderRect.set(sliderLeft, dp(136), sliderRight, dp(174));
	}

	private MediaPlaybackService.LocalBinder service = null;

	/**
	 * Can be called before or after sizing. invalidate() redraws the toggles and slider from the
	 * new binder's state, and onServiceReady runs only when the view is already sized.
	 */
	public void setServiceConnection(MediaPlaybackService.LocalBinder service) {
		this.service = service;
		if (this.service != null && sized) {
			onServiceReady();
		}
		invalidate();
	}
}
