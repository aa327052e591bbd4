/*
 * Implements a panel that slides horizontally over its own area, either dragged by a finger or
 * animated, with a handle bitmap drawn just left of its edge. The field x is the panel's left
 * offset: 0 means fully shown and contentWidth means fully hidden. Drawing translates the single
 * named child by x instead of laying it out again. On release, a fast fling keeps its speed and a
 * slow one snaps to the nearer end. Animation runs on a handler that steps x every 50 ms until the
 * offset reaches a bound.
 */
package valreria.vkmusic.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.LinearLayout;

import valreria.vkmusic.R;

public class SlidingView extends LinearLayout {

	/**
	 * 0 means the first measure still has to position the panel; the layout attribute state can
	 * preset it.
	 */
	private int hiden = 0;

	/**
	 * x is the panel's horizontal offset and is -1 before the first measure; y serves only as the
	 * top of the child and as the handle hit-test base.
	 */
	private int x = -1, y = -1;

	private int width = 0, height = 0;

	private int contentWidth, contentHeight;

	private int layoutid;

	private View layView;

	private Bitmap clap;

	private int clapWidth = 100, clapHeigth = 100;

	private boolean touchable = true;

	private boolean showed;

	private VelocityTracker mVelocityTracker;

	private int oldx, mVelocityUnits;

	private boolean handleEvent = false;

	private float slideVelocity;

	private int lastDrawedX;
	
	private volatile boolean UIWork = true;

	public SlidingView(Context context, AttributeSet attrs) {

		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * Hit-tests the handle with a 15 px margin on every side; the handle sits left of x and is
	 * vertically centred.
	 */
	private boolean containsClap(float x, float y) {

		int clapX = this.x - clapWidth;
		int clapY = this.y + height / 2 - clapHeigth / 2;
		return x > clapX - 15 && x < clapX + clapWidth + 15 && y > clapY - 15
				&& y < clapY + clapHeigth + 15;
	}


	/**
	 * Clamps x into 0..contentWidth; doAnimation uses the return value to learn that the slide has
	 * reached an end.
	 */
	private boolean correctPositions() {
		// return true if corrected
		boolean res = false;

		if (x < 0) {
			x = 0;
			res = true;
		} else if (x > contentWidth) {
			x = contentWidth;
			res = true;
		}

		return res;
	}

	/**
	 * Records the offset actually drawn so updateDrawing can invalidate the strip between it and
	 * the new one.
	 */
	protected void dispatchDraw(Canvas canvas) {

		lastDrawedX = x;
		canvas.save();
		canvas.translate(x, 0);
		long drawingTime = getDrawingTime();

		drawClap(canvas);

		// Uses the child's drawing cache when present, placed at the child's top; otherwise the
		// child draws itself.
		Bitmap bmp = layView.getDrawingCache();
		if (bmp != null) {
			canvas.drawBitmap(bmp, 0, layView.getTop(), null);
		} else {
			drawChild(canvas, layView, drawingTime);

		}
		canvas.restore();
	}

	private int animationInterval = 50; // ms

	private float animTime = 1000; // ms

	private static final int MSG_ANIMATE = 1000;

	private float defaultVelocity = 3000; // px/s

	private float autoSlideVelocity = 4000;

	/**
	 * Each tick moves x by velocity times 50/1000 s, e.g. 4000 px/s gives 200 px; rescheduling
	 * stops once clamping happens, which leaves the panel exactly at 0 or contentWidth.
	 */
	private void doAnimation() {

		mHandler.removeMessages(MSG_ANIMATE);

		x += (int) (slideVelocity * (animationInterval / animTime));
		boolean correct = correctPositions();

		if (!correct) {
			long now = SystemClock.uptimeMillis();
			long mCurrentAnimationTime = now + animationInterval;
			mHandler.sendMessageAtTime(mHandler.obtainMessage(MSG_ANIMATE), mCurrentAnimationTime);
		}
		updateDrawing();
	}

	private void drawClap(Canvas canvas) {

		canvas.drawBitmap(clap, 0 - clapWidth, height / 2 - clapHeigth / 2, new Paint());
	}

	/**
	 * Snaps to the nearer end: with contentWidth 480, x 200 slides to shown and x 300 slides to
	 * hidden.
	 */
	private void gravity() {
		if (x < contentWidth / 2) {
			slideShow(-defaultVelocity);
		} else {
			slideHide(defaultVelocity);
		}
	}

	public void hide() {
		slideHide(autoSlideVelocity);
	}

	private void init(Context context, AttributeSet attrs) {

		// The cast binds to density alone, so density 1.5 gives 1000 units, while the two speeds
		// below are scaled by the full density.
		mVelocityUnits = (int) getResources().getDisplayMetrics().density * 1000;
		defaultVelocity *= getResources().getDisplayMetrics().density;
		autoSlideVelocity *= getResources().getDisplayMetrics().density;
		TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.SlidingView, 0, 0);
		// mainLayout must name the child layout id. state is the initial hiden value.
		layoutid = t.getResourceId(R.styleable.SlidingView_mainLayout, 0);
		if (layoutid == 0) {
			throw new IllegalArgumentException(
					"The layout attribute is required and must refer to a valid child.");
		}
		hiden = t.getInt(R.styleable.SlidingView_state, 0);
		t.recycle();

		clap = BitmapFactory.decodeResource(context.getResources(), R.drawable.clap);
		clapWidth = clap.getWidth();
		clapHeigth = clap.getHeight();

		setWillNotDraw(false);
	}

	public boolean isShowed() {
		return showed;
	}

	protected void onDetachedFromWindow() {
		UIWork = false;
		layView = null;
		removeAllViews();
		removeAllViewsInLayout();
		super.onDetachedFromWindow();
	}

	/**
	 * The child is looked up here because it exists only after inflation finishes; layView is null
	 * before this.
	 */
	protected void onFinishInflate() {
		super.onFinishInflate();
		layView = findViewById(layoutid);

	}

	/**
	 * While hidden, every touch goes to this view so it can be dragged; once shown, children
	 * receive them.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		if (showed)
			return false;
		return true;

	}

	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		Log.v("SlidingView", "lay lay");
		
		contentWidth = layView.getMeasuredWidth();
		contentHeight = layView.getMeasuredHeight();
		layView.layout(0, y, contentWidth, contentHeight);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		width = MeasureSpec.getSize(widthMeasureSpec);

		height = MeasureSpec.getSize(heightMeasureSpec);

		measureChild(layView, widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(width, height);

		// Runs once unless the state attribute was nonzero: a panel not restored at offset 0
		// starts hidden at the child's width.
		if (hiden == 0) {
			if (x != 0) {
				x = layView.getMeasuredWidth();
			}
			hiden = 1;

		}

	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		// Only x is saved; the panel counts as shown when it was fully shown.
		x = ss.stateToSave;
		showed = x == 0;

	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.stateToSave = x;
		return ss;
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (touchable) {
			int action = event.getAction();

			switch (action) {
			case MotionEvent.ACTION_DOWN:

				prepareTracking();
				oldx = (int) event.getX();

				// The gesture is claimed only when it starts on the panel, right of x, or on the
				// handle; otherwise the later events of that gesture are not delivered.
				if (event.getX() > x || containsClap(event.getX(), event.getY()))
					handleEvent = true;

				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mVelocityTracker.computeCurrentVelocity(mVelocityUnits);
				float velocityX = mVelocityTracker.getXVelocity();
				Log.v("SlidingView", "velo " + velocityX);
				handleEvent = false;
				// Flings slower than defaultVelocity fall back to the nearest-end snap; faster
				// ones keep their own speed, with positive meaning toward hidden.
				if (Math.abs(velocityX) < defaultVelocity) {
					gravity();
					break;
				}
				if (velocityX > 0) {
					slideHide(velocityX);
				} else {
					slideShow(velocityX);
				}

				break;

			case MotionEvent.ACTION_MOVE:

				mVelocityTracker.addMovement(event);

				// Moves by the finger's delta since the last event, then clamps, so the panel
				// follows the drag exactly.
				x += (int) event.getX() - oldx;

				oldx = (int) event.getX();

				correctPositions();

				updateUI();

				break;
			}
			return handleEvent;

		}

		return false;
	}

	private void prepareTracking() {
		if (mVelocityTracker != null)
			mVelocityTracker.recycle();
		mVelocityTracker = VelocityTracker.obtain();
	}

	/**
	 * Jumps straight to an end without animation.
	 */
	public void setShowed(boolean showed) {

		this.showed = showed;
		if (showed) {
			x = 0;
			updateDrawing();
		} else {
			x = contentWidth;
			updateDrawing();
		}

	}

	public void show() {
		slideShow(-autoSlideVelocity);
	}

	private void slideHide(float velocity) {
		showed = false;
		slideVelocity = velocity;
		mHandler.sendMessageAtTime(mHandler.obtainMessage(MSG_ANIMATE), animationInterval);
	}

	private void slideShow(float velocity) {
		showed = true;
		slideVelocity = velocity;
		mHandler.sendMessageAtTime(mHandler.obtainMessage(MSG_ANIMATE), animationInterval);

	}

	/**
	 * The left edge reaches back by the distance moved plus the handle width, e.g. x 100, last 160
	 * and handle 40 give 0; the rect extends to contentWidth.
	 */
	private void updateDrawing() {

		Rect rect = new Rect(x - Math.abs(x - lastDrawedX) - clap.getWidth(), 0, contentWidth,
				contentHeight);
		invalidate(rect);

	}

	private void updateUI() {

		updateDrawing();

	}

	/* Handles the animation messages */
	private class SlidingHandler extends Handler {

		public void handleMessage(Message m) {
			switch (m.what) {

			case MSG_ANIMATE:
				doAnimation();
				break;
			}
		}
	}

	private Handler mHandler = new SlidingHandler();

	/**
	 * Saves only x; the parcel constructor reads fields in the same order that writeToParcel
	 * writes them.
	 */
	static class SavedState extends BaseSavedState {
		int stateToSave;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			stateToSave = in.readInt();

		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(stateToSave);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

}
