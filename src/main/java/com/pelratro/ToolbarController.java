/*
 * Slides a bottom toolbar out of view and back by following the vertical drags passed in through
 * onTouch. The distance the toolbar is pushed below its normal place is kept in toolbarOffset and
 * applied as a negative bottom margin; 0 means fully shown and toolbarHeight means fully hidden.
 * When the finger lifts, a toolbar left part-way is snapped to shown or hidden. It jumps at once
 * after a large last move and otherwise animates to the nearer end. Touches are ignored while an
 * animation runs.
 */
package com.pelratro;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

public class ToolbarController {
    private View toolbar;
    /**
     * Stays 0 until the first layout pass; until then drags are clamped to the range 0 to 0, so
     * the toolbar does not move.
     */
    private int toolbarHeight;
    /**
     * A value of -1 means no drag is in progress, and moves that arrive without a preceding down
     * are ignored.
     */
    private float touchStartY;
    private float touchDeltaY;
    private float toolbarOffset;
    private boolean visible;
    private boolean responsive;
    private boolean animating;

    public ToolbarController(final View rootLayout, final View toolbar) {
        this.toolbar = toolbar;
        toolbarHeight = 0;
        touchStartY = -1f;
        touchDeltaY = -1f;
        toolbarOffset = 0f;
        visible = true;
        responsive = true;
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The height is captured once, then the listener removes itself so later layouts
                // do not run it; below API 16 the older method name is used.
                if (toolbarHeight == 0) {
                    toolbarHeight = toolbar.getHeight();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    public void setResponsive(boolean r) {
        responsive = r;
    }

    public void setToolbarVisibility(int visibility) {
        toolbar.setVisibility(visibility);
    }

    public void onTouch(MotionEvent event) {
        if (responsive && !animating) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The down position is truncated to whole pixels, while moves use the exact value.
                touchStartY = (int) event.getY();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (touchStartY > -1) {
                    float y = event.getY();
                    touchDeltaY = y - touchStartY;
                    touchStartY = y;
                    if (touchDeltaY != 0) {
                        // The toolbar moves half as far as the finger, in the opposite direction.
                        // With height 100 and offset 0, a finger moving up 40 px gives a delta of
                        // -40 and an offset of 20, pushing the toolbar 20 px down. The result is
                        // clamped to the range 0 to toolbarHeight.
                        float toolbarY = toolbarOffset - (touchDeltaY * 0.5f);
                        toolbarY = Math.max(0, Math.min(toolbarHeight, toolbarY));
                        if (toolbarY != toolbarOffset) {
                            setToolbarOffset(toolbarY);
                        }
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Only a toolbar left part-way is snapped, and the last move step decides, not the
                // whole drag. With height 100, a last step over 10 px down shows it at once and
                // one over 10 px up hides it at once. Smaller steps animate to the nearer end, and
                // toolbarHeight / 2 uses integer division.
                if (toolbarOffset != 0 && toolbarOffset != toolbarHeight) {
                    if (touchDeltaY > toolbarHeight * 0.1f) { // Show
                        animateToolbar(true, false);
                    } else if (touchDeltaY < -toolbarHeight * 0.1f) { // Hide
                        animateToolbar(false, false);
                    } else { // Animate to show or hide
                        if (toolbarOffset < toolbarHeight / 2) {
                            animateToolbar(true, true);
                        } else {
                            animateToolbar(false, true);
                        }
                    }
                }
                // Reset so that the next gesture has to begin with a down event.
                touchStartY = -1f;
                touchDeltaY = -1f;
            }
        }
    }

    private void setToolbarOffset(float y) {
        RelativeLayout.LayoutParams toolbarLayoutParams = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
        // The negative margin pushes the toolbar below the parent's bottom edge; the cast requires
        // the toolbar to sit in a RelativeLayout.
        toolbarLayoutParams.bottomMargin = -(int) y;
        toolbar.setLayoutParams(toolbarLayoutParams);
        toolbarOffset = y;
        // The toolbar counts as visible while any part of it still shows.
        visible = (y < toolbarHeight);
    }

    private void animateToolbar(boolean visible, boolean animate) {
        // The parameter visible shadows the field, which is written here as this.visible.
        if (visible && toolbarOffset != 0) {
            if (animate) {
                this.visible = true;
                animating = true;
                // The translation only moves what is drawn; the margin stays the same until
                // onAnimationEnd applies the final offset. animating stays true for the 150 ms, so
                // onTouch ignores input during that time.
                TranslateAnimation toolbarAnimation = new TranslateAnimation(0, 0, 0, -toolbarOffset + 1);
                toolbarAnimation.setDuration(150);
                toolbarAnimation.setInterpolator(new DecelerateInterpolator());
                toolbarAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The animation is cleared and the final offset is applied as a margin, so
                        // the toolbar stays where the animation left it.
                        toolbar.clearAnimation();
                        animating = false;
                        setToolbarOffset(0);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                toolbar.startAnimation(toolbarAnimation);
            } else {
                setToolbarOffset(0);
            }
        } else if (!visible && toolbarOffset != toolbarHeight) {
            if (animate) {
                this.visible = false;
                animating = true;
                // Slides down by the remaining distance, so an offset of 70 with height 100 moves
                // 30 px; at the end the margin is set to the full height.
                TranslateAnimation toolbarAnimation = new TranslateAnimation(0, 0, 0, toolbarHeight - toolbarOffset);
                toolbarAnimation.setDuration(150);
                toolbarAnimation.setInterpolator(new DecelerateInterpolator());
                toolbarAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        toolbar.clearAnimation();
                        animating = false;
                        setToolbarOffset(toolbarHeight);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                toolbar.startAnimation(toolbarAnimation);
            } else {
                setToolbarOffset(toolbarHeight);
            }
        }
    }
}
