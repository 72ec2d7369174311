package com.zalrotec.meetup.uiwidgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its image fitted to the view. Two fingers zoom it (up to four times),
 * one finger moves a zoomed image.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	private Matrix _zoomMatrix = new Matrix();
	private float _zoom = 1f;
	private float _lastX;
	private float _lastY;
	private ScaleGestureDetector _scaleDetector;

	public TouchImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		_scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				float zoom = Math.max(1f, Math.min(MAX_ZOOM, _zoom * factor));
				factor = zoom / _zoom;
				_zoom = zoom;
				_zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// A new image starts unzoomed. The ImageView constructor may get here before the fields
		// are set.
		if (_zoomMatrix != null) {
			_zoomMatrix.reset();
			_zoom = 1f;
			applyMatrix();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applyMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		_scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			_lastX = event.getX();
			_lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!_scaleDetector.isInProgress() && event.getPointerCount() == 1 && _zoom > 1f) {
				_zoomMatrix.postTranslate(event.getX() - _lastX, event.getY() - _lastY);
				applyMatrix();
			}
			_lastX = event.getX();
			_lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger that stays down goes on moving from where it is.
			int stays = event.getActionIndex() == 0 ? 1 : 0;
			_lastX = event.getX(stays);
			_lastY = event.getY(stays);
			break;
		}
		return true;
	}

	// The image is fitted to the view, then the user's zoom and move are applied on top.
	private void applyMatrix() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		Matrix m = new Matrix();
		m.setRectToRect(new RectF(0, 0, Math.max(d.getIntrinsicWidth(), 1), Math.max(d.getIntrinsicHeight(), 1)),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		m.postConcat(_zoomMatrix);
		setImageMatrix(m);
	}
}
