/*
 * Animates two independent float values for an overlay area, each kept within 0..1. Each value has
 * its own channel: a start value, an end value, a start time, a duration and an easing shape.
 * updateAt(position) turns the position inside a channel's window into a 0..1 fraction, reshapes
 * it by the easing curve, interpolates between start and end, and stores the result through
 * setFirstValue or setSecondValue. Once the position falls outside the window, the channel snaps
 * to its end value and clears its duration. A zero duration means the channel is idle and updateAt
 * leaves its value alone.
 */
package com.talridex.usbaudioplayershared;

import android.graphics.Rect;

public class RectAnimation extends OverlayItem {
    float firstValue;
    float secondValue;
    /**
     * π/2, so the eased curves cover a quarter wave of sine or cosine as the fraction runs from 0
     * to 1.
     */
    final float halfPi = 1.5707963267948966f;


    /**
     * Linear uses the fraction as is. SlowStart uses 1 − cos(t·π/2), which is flat near 0. SlowEnd
     * uses sin(t·π/2), which is flat near 1.
     */
    enum AnimationShape {
        kAnimationShapeLinear,
        kAnimationShapeSlowStart,
        kAnimationShapeSlowEnd
    }

    RectAnimation(Rect area) {
        super(area);

        firstValue = 0;
        secondValue = 0;

        // Start and end are both 1.0 and the duration is zero, so nothing animates until a
        // positive duration is set.
        firstStart = 1.0f;
        firstEnd = 1.0f;
        firstStartTime = 0;
        firstDuration = 0;
        firstShape = AnimationShape.kAnimationShapeLinear;

        secondStart = 1.0f;
        secondEnd = 1.0f;
        secondStartTime = 0;
        secondDuration = 0;
        secondShape = AnimationShape.kAnimationShapeLinear;
    }

    void setFirstValue(float value) {
        firstValue = value;
    }

    void setSecondValue(float value) {
        secondValue = value;
    }

    float firstStart, firstEnd;
    long firstStartTime = 0;
    long firstDuration = 0;
    AnimationShape firstShape = AnimationShape.kAnimationShapeLinear;
    float secondStart, secondEnd;
    /**
     * Unlike the first channel these are int, so secondStartTime + secondDuration is summed as an
     * int before it is compared with the long position.
     */
    int secondStartTime = 0;
    int secondDuration = 0;
    AnimationShape secondShape = AnimationShape.kAnimationShapeLinear;

    public void updateAt(long position) {
// update first value
        if (firstDuration > 0) {
            // The window is half-open: [start time, start time + duration).
            if (position < firstStartTime + firstDuration && position >= firstStartTime) {
                // For example, start 1000, duration 500 and position 1250 give a fraction of 0.5.
                float normalizedPos = Math.min(Math.max(((float) (position - firstStartTime)) / firstDuration, 0.0f), 1.0f);

                float valueToUse = normalizedPos;

                switch (firstShape) {
                    case kAnimationShapeSlowStart:
                        // At a fraction of 0.5 this gives 1 − cos(π/4) ≈ 0.293, which lags the
                        // linear 0.5.
                        valueToUse = (float) (1.0 - Math.cos(normalizedPos * halfPi));
                        break;
                    case kAnimationShapeSlowEnd:
                        valueToUse = (float) (Math.sin(normalizedPos * halfPi));
                        break;
                    case kAnimationShapeLinear:
                    default:
                        break;

                }

                // For example, start 0.2, end 1.0 and a linear fraction of 0.5 give 0.6. Clamping
                // keeps the result in 0..1 even when start or end lie outside that range.
                valueToUse = Math.min(Math.max(firstStart + valueToUse * (firstEnd - firstStart), 0.0f), 1.0f);
                setFirstValue(valueToUse);
            } else {
                // Any position outside the window, including one before the start time, finishes
                // the animation. Making start equal end means a later animation resumes from here.
                setFirstValue(firstEnd);
                firstDuration = 0;
                firstStart = firstEnd;
                firstStartTime = 0;
            }
        }
// update second value
        if (secondDuration > 0) {
            // Same procedure as the first channel, using the second channel's fields.
            if (position < secondStartTime + secondDuration && position >= secondStartTime) {
                float normalizedPos = Math.min(Math.max(((float) (position - secondStartTime)) / secondDuration, 0.0f), 1.0f);

                float valueToUse = normalizedPos;

                switch (secondShape) {
                    case kAnimationShapeSlowStart:
                        valueToUse = (float) (1.0 - Math.cos(normalizedPos * halfPi));
                        break;
                    case kAnimationShapeSlowEnd:
                        valueToUse = (float) (Math.sin(normalizedPos * halfPi));
                        break;
                    case kAnimationShapeLinear:
                    default:
                        break;
                }

                valueToUse = Math.min(Math.max(secondStart + valueToUse * (secondEnd - secondStart), 0.0f), 1.0f);
                setSecondValue(valueToUse);
            } else {
                setSecondValue(secondEnd);
                secondDuration = 0;
                secondStart = secondEnd;
                secondStartTime = 0;
            }
        }
    }
}
