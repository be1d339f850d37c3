/*
 * Gallery that draws each child through a static transformation built from a Camera moved 100
 * units along the depth axis and centred on the child; every constructor enables static
 * transformations, so the gallery calls that hook.
 */
package com.bralevio.rc.PKPWR;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

public class DetectionsGallery extends Gallery {

	/**
	 * This Camera-object will be used in conjunction with the Matrix given
	 * during getChildStaticTransformation.
	 */
	private Camera _camera;

	public DetectionsGallery(Context context) {
		super(context);
		_camera = new Camera();
		setStaticTransformationsEnabled(true);
	}

	public DetectionsGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	public DetectionsGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setStaticTransformationsEnabled(true);
	}
	
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		// Clearing t drops any earlier matrix or alpha, and returning true makes the gallery apply
		// t when drawing this child.
		t.clear();
		t.setTransformationType(Transformation.TYPE_BOTH);
		transformImageBitmap(child, t);
		return true;
	}

	private void transformImageBitmap(View child, Transformation t) {
		final Matrix imageMatrix = t.getMatrix();
		_camera = new Camera();
		_camera.save();
		_camera.translate(0, 0, 100);		
			_camera.getMatrix(imageMatrix);

			int imageHeight = child.getLayoutParams().height;
			int imageWidth = child.getLayoutParams().width;

			// Shifting by minus half the size before the camera matrix and back afterwards centres
			// the projection on the child: a 200 by 100 child gives (-100,-50) and then (100,50).
			imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
			imageMatrix.postTranslate(imageWidth / 2, imageHeight / 2);
			_camera.restore();
	}
}
