package com.garredor.rainbow.idj.gui.animations;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animation qui modifie la taille d'une vue.
 * Contrairement à ScaleAnimation, la taille est fixe et n'est pas un facteur de la taille de la vue.
 */
public class CustomScaleAnimation extends Animation {
    /**
     * The start size is read at construction, so build this once the view has been laid out.
     * Before layout, getWidth() and getHeight() return 0 and the animation grows from zero.
     */
    private View _view;

    private boolean      _animationIsOver;
    private int          _originalWidth, _originalHeight;
    private int          _deltaWidth, _deltaHeight;
    private ViewGroup.LayoutParams _layoutParams;

    /**
     * @param view    La vue à redimensionner
     * @param width   La nouvelle largeur cible
     * @param height  La nouvelle hauteur cible
     */
    public CustomScaleAnimation(View view, int width, int height)
    {
        super();

        _view = view;
        _originalWidth  = _view.getWidth();
        _originalHeight = _view.getHeight();
        _deltaWidth  = width - _view.getWidth();
        _deltaHeight = height - _view.getHeight();
        _layoutParams = _view.getLayoutParams();

        _animationIsOver = false;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation)
    {
        super.applyTransformation(interpolatedTime, transformation);

        // Frames before the end always resize. The final frame at 1f resizes only once, so
        // repeated end frames do not call requestLayout() again.
        if ((interpolatedTime < 1f) || (!_animationIsOver))
        {
            // For example, a start width of 100 and a target of 300 give a delta of 200, so at 0.5
            // the width is 200. The cast truncates fractions.
            _layoutParams.width  = (int) (_originalWidth  + _deltaWidth * interpolatedTime);
            _layoutParams.height = (int) (_originalHeight + _deltaHeight * interpolatedTime);

            _view.requestLayout();
        }

        if (interpolatedTime == 1f)
        {
            _animationIsOver = true;
        }
    }
}
