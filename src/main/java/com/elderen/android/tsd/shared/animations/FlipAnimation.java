/*
 * Animates a card turning about its vertical axis over 300 ms, easing in and out.
 * applyTransformation turns the view by up to 180 degrees through a Camera. From the midpoint on,
 * it hides fromView and shows toView, taking 180 off the angle so the second side is not drawn
 * mirrored. initialize must run before any frame so the turn is centred on the view. reverse swaps
 * the two views and turns the other way.
 */
package com.elderen.android.tsd.shared.animations;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Переворот карточки: лицевая сторона уходит, на середине поворота вместо неё показывается
 * обратная. После reverse() карточка переворачивается обратно, на лицевую сторону.
 */
public class FlipAnimation extends Animation {

    /**
     * One Camera serves every frame; save and restore around each rotation keep the angles from
     * adding up across frames.
     */
    private final Camera camera = new Camera();

    private View fromView;
    private View toView;

    private float centerX;
    private float centerY;

    /**
     * When true the angle is negated. With forward set, time 0.25 gives -45 degrees and time 0.75
     * gives 135 - 180 = -45 negated to +45, so the first side turns to -90 and the second comes in
     * from +90 to 0.
     */
    private boolean forward = true;

    public FlipAnimation(View fromView, View toView) {
        this.fromView = fromView;
        this.toView = toView;

        setDuration(300);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    public void reverse() {
        // Each call swaps the views again, while the direction stays backward once set.
        forward = false;
        View switchView = toView;
        toView = fromView;
        fromView = switchView;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        centerX = width / 2f;
        centerY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // 0..180 degrees; past the middle the other side is shown, turned so that it reads straight.
        float degrees = 180f * interpolatedTime;
        if (interpolatedTime >= 0.5f) {
            degrees -= 180.f;
            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
        }
        if (forward) degrees = -degrees;

        Matrix matrix = t.getMatrix();
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // Moving the centre to the origin before the rotation and back after it makes the view
        // turn about its centre rather than its top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
