/*
 * Computes the five coefficients of a second-order IIR section for many filter shapes, and
 * evaluates the squared magnitude of the current set at a given frequency. The feedforward
 * coefficients are b0, b1 and b2, the feedback ones a1 and a2, and a0 is fixed at 1. Each design
 * method overwrites all five coefficient fields from its arguments, so the one called last defines
 * the filter, and none of them touches the history fields. Frequencies are fractions of the sample
 * rate, turned into radians per sample as 2π·f. Most designs clamp that value to [0, a fixed limit
 * below π]. bandLimit negates the overall gain, which multiplies only the feedforward side.
 */
package com.talridex.usbaudioplayershared;

public class BiquadFilterCoefficients {
    /**
     * Coefficients and history are both cleared, so a new instance passes input through unchanged
     * until a design method runs.
     */
    BiquadFilterCoefficients()
    {
        resetCoefficients();
        resetState();
    }

    /**
     * Returns |H|² rather than |H|, written in s = 4·sin²(π·f) = 2 − 2cos ω so no complex
     * arithmetic is needed. f is capped at 0.5. At f = 0, s is 0 and the result is
     * ((b0+b1+b2)/(1+a1+a2))², the squared DC gain. A zero denominator yields infinity or NaN, not
     * an exception.
     */
    protected float getMagnitudeResponse(float frequency)
    {
        double sinomega = Math.sin(Math.min(frequency, 0.5f) * Math.PI) * 2.0;
        double sinomega_squared = sinomega * sinomega;

        double numerator = square(b0Coeff + b1Coeff + b2Coeff)
                + (b0Coeff * b2Coeff * sinomega_squared - (b1Coeff * (b0Coeff + b2Coeff) + b0Coeff * 4.0 * b2Coeff)) * sinomega_squared;
        double denominator = square(a1Coeff + 1.0 + a2Coeff)
                + (a2Coeff * sinomega_squared - (a1Coeff * (1.0 + a2Coeff) + a2Coeff * 4.0)) * sinomega_squared;

        return (float)(numerator / denominator);
    }

    /**
     * The pass-through set: b0 = 1 and every other coefficient 0 make H(z) = 1.
     */
    protected void resetCoefficients()
    {
        b0Coeff = 1.0;
        b1Coeff = b2Coeff = a1Coeff = a2Coeff = 0.0;
    }

    /**
     * Clears only the history fields and keeps the coefficients, so a filter can restart without
     * being redesigned.
     */
    protected void resetState()
    {
        feedbackA1Coeff = inputHistory1 = inputHistory2 = 0.0;
    }

    /**
     * Builds the section from centre F0 (a fraction of the sample rate), gainDB and Q. The value
     * passed as sampleRate is used as an extra output gain in dB, 10^(sampleRate/20), and is
     * multiplied into b0..b2 only.
     */
    void designPeakingEq (float F0,
                          float gainDB,
                          float Q,
                          float sampleRate,
                          boolean removeAxisPolesAndZeros)
    {
        // The near-zero replacement below is needed because Wc² = G, so gainDiff = G² − G and G² −
        // 1 are both zero at G = 1, and WLF and Gs would divide by zero.
        double G;

        if (Math.abs(gainDB) < 0.0001f) // a gain of (almost) 0 dB is replaced by a tiny non-zero one
            G = Math.pow(10.0, 5e-06);
        else
            G = Math.pow(10.0, gainDB * 0.05);

        // angular frequency, limited to just below Nyquist
        double W0 = Math.min(F0 * (2.0 * Math.PI), 2.9845129834596005);

        double Wc = Math.sqrt(1.0 * G);

        double outputGain = Math.pow(10.0, sampleRate * 0.05);

        //  Width of peak
        double WC = W0 / Q;
        // WX is the positive root of x² + WC·x − W0² = 0, so WX·(WX + WC) = W0². For W0 = 1 and Q
        // = 1, WC = 1 and WX = √5/2 − 0.5 ≈ 0.618, with 0.618 · 1.618 ≈ 1.
        double WX = (Math.sqrt(square(WC) + 4*square(W0)) * 0.5) - (WC * 0.5);

        double Wc2 = Wc * Wc;
        double G2 = G * G;
        double gainDiff = G2 - Wc2;

        // WLF scales the peak width by a gain-dependent factor, and WHF = G·WLF. For gainDB = 6, G
        // ≈ 1.995 and G² ≈ 3.981, so (Wc² − 1)/gainDiff = 0.995/1.986 ≈ 0.501 and WLF ≈ 0.708·WC.
        double WLF = Math.sqrt((Wc2 - 1.0) / gainDiff) * WC;
        double WHF = G * WLF;

        double Pg = 9.869604401089358 - W0 * W0; // PI * PI - W0 * W0

        // IxF0 is the square root of a ratio of two non-negative sums built from Pg² and the width
        // terms times π². It feeds Gs and every coefficient below.
        double IxF0 = Math.sqrt((square(Pg) * 1.0 + WHF * WHF * Math.PI * Math.PI)
                / (square(Pg) + WLF * WLF * Math.PI * Math.PI));
        double Gs = Math.sqrt((G2 - IxF0 * IxF0) / (G2 - 1.0));

        double halfW0 = W0 * 0.5;
        // Qf and Qx are tan² of half of W0 and half of WX, and Qg is Qf scaled by Gs. For W0 =
        // π/2, tan(π/4) = 1, so Qf = 1 and Qg = Gs.
        double Qg = Gs * square(Math.tan(halfW0));
        double Qf = square(Math.tan(halfW0));
        double Qx = square(Math.tan(WX * 0.5));
        double QgA = Qg * 1.0;

        double numW0 = square(IxF0 * Qf - QgA);
        double numWX = square(IxF0 * Qx - QgA);
        double denW0 = square(Qf - Qg);
        double denWX = square(Qx - Qg);

        double Wc2G2 = Wc2 * G * G;
        double bandwidthSq = (denWX * Wc2G2 - numWX * G2) / (Qx * gainDiff) - (Wc2G2 * denW0 - Wc2 * numW0) / (Qf * gainDiff);
        double numBandwidth = Math.sqrt(bandwidthSq);
        double denBandwidth = Math.sqrt((bandwidthSq * Qf + numW0 - denW0 * G2) / (G2 * Qf));

        double onePlusQg = Qg + 1.0;
        // norm is 1/a0. Multiplying every coefficient by it leaves a0 = 1, as the fields assume.
        double norm = 1.0 / (onePlusQg + denBandwidth);

        b0Coeff = norm * outputGain * (IxF0 + QgA + numBandwidth);
        b1Coeff = norm * (outputGain * -2.0 * (IxF0 - QgA));
        b2Coeff = (IxF0 - numBandwidth + QgA) * outputGain * norm;
        a1Coeff = (1.0 - Qg) * -2.0 * norm;
        a2Coeff = norm * (onePlusQg - denBandwidth);
    }

    /**
     * Here b1 is 0 and b2 = −b0, so the numerator is gain·α/(1+α)·(1 − z⁻²). It is zero at both DC
     * and Nyquist, and the poles come from cos W1 and alpha.
     */
    void designFirstOrderLowpass(float frequency,
                                 float quality,
                                 float gainDB,
                                 boolean bandLimit,
                                 boolean discretize)
    {
        double gain = Math.pow(10.0, 0.05 * gainDB);

        // Negating the gain inverts output polarity and leaves the poles unchanged. Every design
        // with a bandLimit flag uses the same rule.
        if (bandLimit) gain *= -1.0;

        // Negative frequencies become 0 rad, and values above the limit become the limit.
        double W1 = Math.min(Math.PI * 2.0 * frequency, 2.9845129834596005);
        W1 = Math.max(W1, 0.0);

        double cosw1 = Math.cos(W1);
        // For W1 = π/2 and quality 0.707, the plain form gives 1/1.414 ≈ 0.707. The discretize
        // form gives sin(π/4)/0.707 ≈ 1.0.
        double alpha = discretize ? (Math.sin(W1 * 0.5) / quality) : (Math.sin(W1) / (2.0 * quality));
        // beta is 1/a0 with a0 = 1 + alpha, so each coefficient it multiplies comes out
        // normalized.
        double beta = 1.0 / (1.0 + alpha);

        b0Coeff = gain * beta * alpha;
        b1Coeff = 0.0;
        b2Coeff = -gain * alpha * beta;
        a1Coeff = beta * cosw1 * -2.0;
        a2Coeff = beta * (1.0 - alpha);
    }

    void designLowpass (float frequency,
                        float quality)
    {
        // Fixed at 0 dB, with no polarity flip and the sin(W)/(2Q) form of alpha, so the overall
        // gain is 1.
        float dB = 0.0f; // amplitude passband gain
        boolean bandLimit = false;
        boolean discretize = false;
        designLowpassWithGain(frequency, quality, dB, bandLimit, discretize);
    }

    void designLowpassWithGain (float frequency,
                        float quality,
                        float gainDB,
                        boolean bandLimit,
                        boolean discretize)
    {
        // The numerator is gain·beta·(1+cos W1)/2·(1 − 2z⁻¹ + z⁻²), which is zero at DC (1 − 2 + 1
        // = 0). At Nyquist the numerator is 2·gain·beta·(1+cos W1) and the denominator
        // 2·beta·(1+cos W1), so the response there is gain.
        double gain = Math.pow(10.0, 0.05 * gainDB);

        if (bandLimit) gain *= -1.0;

        double W1 = Math.min(Math.PI * 2.0 * frequency, 2.9845129834596005);
        W1 = Math.max(W1, 0.0);

        // Use a half angle reformed at higher frequencies (where Fs calcs fail)
        double cosw1 = Math.cos(W1);
        double alpha = discretize ? (Math.sin(W1 * 0.5) / quality) : (Math.sin(W1) / (2.0 * quality));

        double beta = 1.0 / (1.0 + alpha);
        double onePlusCos = 1.0 + cosw1;

        // High Pass terms
        b0Coeff = beta * gain * onePlusCos * 0.5;
        b1Coeff = -gain * onePlusCos * beta;
        b2Coeff = b0Coeff;
        a1Coeff = cosw1 * -2.0 * beta;
        a2Coeff = beta * (1.0 - alpha);
    }

    void designFirstOrderAllpass(float frequency,
                                 float gainDB,
                                 boolean bandLimit)
    {
        // Xm = e^(−atan(π·f)) lies in (e^(−π/2), 1] for f ≥ 0, and f is not clamped. The numerator
        // gain·Xm·(1 − z⁻¹) is zero at DC, and the single pole sits at Xm². For f = 0.25,
        // atan(0.785) ≈ 0.666, so Xm ≈ 0.514 and a1 ≈ −0.264.
        double Xm = Math.exp(-Math.atan(frequency * Math.PI));
        double gain = Math.pow(10.0, 0.05 * gainDB);

        if (bandLimit) gain *= -1.0;

        b0Coeff = gain * Xm;
        b1Coeff = -gain * Xm;
        b2Coeff = 0.0;
        a1Coeff = -Xm * Xm;
        a2Coeff = 0.0;
    }

    void designLowShelf (float frequency,
                         float quality,
                         float gainDB,
                         float sampleRate,
                         boolean bandLimit,
                         boolean discretize)
    {
        // quality sets the shelf amount through G2 = 10^(quality/40), gainDB divides sin in alpha
        // like a Q, and sampleRate is an overall gain in dB. At z = 1 the response is exactly
        // gain, and at z = −1 it is gain·G2². So the top end sits quality dB above DC: for quality
        // = 6, G2 ≈ 1.413 and G2² ≈ 1.995.
        double gain = Math.pow(10.0, 0.05 * sampleRate);

        if (bandLimit) gain *= -1.0;

        double G2 = Math.pow(10, quality / 40.0);

        double W0 = Math.PI * 2 * frequency;
        W0 = Math.min(W0, 2.9845129834596005);
        W0 = Math.max(W0, 0.0);

        double cosw0 = Math.cos(W0);
        double alpha = discretize ? (Math.sin(W0 * 0.5) / gainDB) : (Math.sin(W0) / (2.0 * gainDB));

        double betaS = 2.0 * Math.sqrt(G2);
        double Gp1 = G2 + 1.0;
        double Gm1 = G2 - 1.0;
        double GmCos = Gm1 * cosw0;
        double sumMinus = Gp1 - GmCos;
        double betaAlpha = betaS * alpha;
        // a0 holds the reciprocal of the leading denominator term, sumMinus + betaAlpha, so a1 and
        // a2 come out normalized.
        double a0 = 1.0 / (sumMinus + betaAlpha);
        double scaledGain = gain * a0;
        double sumPlus = Gp1 + GmCos;

        b0Coeff = (sumPlus + betaAlpha) * G2 * scaledGain;
        double GpCos = Gp1 * cosw0;
        b1Coeff = -2.0 * G2 * (Gm1 + GpCos) * scaledGain;
        b2Coeff = scaledGain * (G2 * (sumPlus - betaAlpha));
        a1Coeff = a0 * ((Gm1 - GpCos) * 2.0);
        a2Coeff = a0 * (sumMinus - betaAlpha);
    }

    void designHighShelf (float frequency,
                          float quality,
                          float gainDB,
                          float sampleRate,
                          boolean bandLimit,
                          boolean discretize)
    {
        double gain = Math.pow(10.0, 0.05 * sampleRate);

        if (bandLimit) gain *= -1.0;

        // Same parameter roles as designLowShelf, but G2 = 10^(quality/20) and a0 = 1/(1+alpha).
        // The shelf term cancels in the DC sum, giving gain at z = 1. At z = −1 it adds 2A(1+cos
        // W0), giving gain·G2.
        double G2 = Math.pow(10.0, quality * 0.05);
        double W0 = Math.PI * 2.0 * frequency;
        W0 = Math.min(W0, 2.9845129834596005);
        W0 = Math.max(W0, 0.0);

        double cosw0 = Math.cos(W0);

        double alpha = discretize ? (Math.sin(W0 * 0.5) / gainDB) : (Math.sin(W0) / (2.0 * gainDB));

        double onePlusAlpha = alpha + 1.0;
        double a0 = 1.0 / onePlusAlpha;
        double scaledGain = gain * a0;
        double A = G2 - 1.0;
        double onePlusCos = cosw0 + 1.0;
        double shelf = A * onePlusCos * 0.5;

        b0Coeff = (shelf + onePlusAlpha) * scaledGain;
        double minus2Cos = cosw0 * -2.0;
        b1Coeff = (-A * onePlusCos + minus2Cos) * scaledGain;
        double oneMinusAlpha = 1.0 - alpha;
        b2Coeff = scaledGain * (shelf + oneMinusAlpha);
        a1Coeff = minus2Cos * a0;
        a2Coeff = a0 * oneMinusAlpha;
    }

    void designBandpass (float frequency,
                         float quality,
                         float gainDB,
                         boolean bandLimit,
                         boolean discretize)
    {
        double gain = Math.pow(10.0, 0.05 * gainDB);
        if (bandLimit) gain *= -1.0;

        double W0 = Math.PI * 2.0 * frequency;
        W0 = Math.min(W0, 2.9845129834596005);
        W0 = Math.max(W0, 0.0);

        // The numerator is 0.5·dX·(1 + z⁻¹)², a double zero at Nyquist. At DC, 2·dX = 2·gain·dQ·(1
        // − cos W0) over dQ·2(1 − cos W0) gives exactly gain, so low frequencies pass.
        double cosw0 = Math.cos(W0);

        double B = discretize ? Math.sin(W0 * 0.5) / quality : Math.sin(W0) / (2.0 * quality);

        double dQ = 1.0 / (B + 1.0);
        double dX = gain * dQ * (1.0 - cosw0);

        b0Coeff = 0.5 * dX;
        b1Coeff = dX;
        b2Coeff = b0Coeff;
        a1Coeff = cosw0 * -2.0 * dQ;
        a2Coeff = dQ * (1.0 - B);
    }

    void designFirstOrderTilt(float frequency,
                              float gainDB,
                              boolean bandLimit)
    {
        // The pole sits at Xm = e^(−2·atan(π·f)). Scaling gain by (1 − Xm) makes the DC response
        // b0/(1 + a1) = gain·(1 − Xm)/(1 − Xm) = gain. For f = 0.25, Xm ≈ 0.264 and b0 ≈
        // 0.736·gain. At f = 0, Xm = 1 and b0 becomes 0.
        double Xm = Math.exp(-Math.atan(frequency * Math.PI) * 2.0);
        double gain = Math.pow(10.0, 0.05 * gainDB);

        if (bandLimit) gain *= -1.0;

        gain *= 1.0 - Xm;

        b0Coeff = gain;
        b1Coeff = 0.0;
        b2Coeff = 0.0;
        a1Coeff = -Xm;
        a2Coeff = 0.0;
    }

    void designLowShelfAlt (float frequency,
                            float quality,
                            float gainDB,
                            float sampleRate,
                            boolean bandLimit,
                            boolean discretize)
    {
        // Mirror of designLowShelf: sumPlus and sumMinus swap places and the b1 and a1 terms
        // change sign. At z = 1 the response is gain·G2², and at z = −1 it is gain, so the quality
        // dB boost moves to the low end.
        double gain = Math.pow(10.0, 0.05 * sampleRate);

        if (bandLimit) gain *= -1.0;

        double G2 = Math.pow(10, quality / 40.0);

        double W0 = Math.PI * 2 * frequency;
        W0 = Math.min(W0, 2.9845129834596005);
        W0 = Math.max(W0, 0.0);

        double cosw0 = Math.cos(W0);
        double alpha = discretize ? (Math.sin(W0 * 0.5) / gainDB) : (Math.sin(W0) / (2.0 * gainDB));

        double betaS = 2.0 * Math.sqrt(G2);
        double Gp1 = G2 + 1.0;
        double Gm1 = G2 - 1.0;
        double GmCos = Gm1 * cosw0;
        double sumPlus = Gp1 + GmCos;
        double betaAlpha = betaS * alpha;
        double a0 = 1.0 / (sumPlus + betaAlpha);
        double scaledGain = gain * a0;
        double sumMinus = Gp1 - GmCos;

        b0Coeff = scaledGain * ((sumMinus + betaAlpha) * G2);
        double GpCos = Gp1 * cosw0;
        b1Coeff = 2.0 * G2 * (Gm1 - GpCos) * scaledGain;
        b2Coeff = scaledGain * (G2 * (sumMinus - betaAlpha));
        a1Coeff = a0 * ((Gm1 + GpCos) * -2.0);
        a2Coeff = a0 * (sumPlus - betaAlpha);
    }

    void designHighShelfAlt (float frequency,
                             float quality,
                             float gainDB,
                             float sampleRate,
                             boolean bandLimit,
                             boolean discretize)
    {
        double gain = Math.pow(10.0, 0.05 * sampleRate);

        if (bandLimit) gain *= -1.0;

        double G2 = Math.pow(10.0, 0.05 * quality);

        double W0 = Math.PI * 2.0 * frequency;
        W0 = Math.min(W0, 2.9845129834596005);
        W0 = Math.max(W0, 0.0);

        double cosw0 = Math.cos(W0);
        double alpha = discretize ? (Math.sin(W0 * 0.5) / gainDB) : (Math.sin(W0) / (2.0 * gainDB));

        double onePlusAlpha = alpha + 1.0;
        double a0 = 1.0 / onePlusAlpha;
        double scaledGain = gain * a0;
        double A = G2 - 1.0;
        // Using A·(1 − cos W0) instead of A·(1 + cos W0) moves the G2 factor to DC. The response
        // is gain·G2 at z = 1 and gain at z = −1.
        double shelf = A * (1.0 - cosw0);
        double halfShelf = 0.5 * shelf;

        b0Coeff = (onePlusAlpha + halfShelf) * scaledGain;
        double minus2Cos = cosw0 * -2.0;
        b1Coeff = (shelf + minus2Cos) * scaledGain;
        double oneMinusAlpha = 1.0 - alpha;
        b2Coeff = scaledGain * (halfShelf + oneMinusAlpha);
        a1Coeff = minus2Cos * a0;
        a2Coeff = a0 * oneMinusAlpha;
    }

    void designAllpass (float frequency,
                        float quality,
                        float gainDb,
                        boolean bandLimit,
                        boolean discretize)
    {
        // The numerator gain·B·(1 − 2cos W0·z⁻¹ + z⁻²) has its zeros on the unit circle at ±W0, so
        // the response is zero at that frequency. At DC and Nyquist both sides reduce to B·(2 ∓
        // 2cos W0), times gain above and 1 below, giving gain.
        double gain = Math.pow(10.0, 0.05 * gainDb);

        if (bandLimit) gain *= -1.0;

        double W0 = Math.PI * 2.0 * frequency;
        W0 = Math.min(W0, 2.9845129834596005);
        W0 = Math.max(W0, 0.0);

        double cosw0 = Math.cos(W0);
        double alpha = discretize ? (Math.sin(W0 * 0.5) / quality) : (Math.sin(W0) / (2.0 * quality));

        // B is 1/a0 with a0 = 1 + alpha. Only the denominator carries alpha.
        double B = 1.0 / (1.0 + alpha);

        b0Coeff = B * gain;
        b1Coeff = B * (gain * -2.0 * cosw0);
        b2Coeff = B * gain;
        a1Coeff = B * (-2.0 * cosw0);
        a2Coeff = B * (1.0 - alpha);
    }


    void designBandpassAlt (float frequency,
                            float quality,
                            float gainDb,
                            float sampleRate,
                            boolean bandLimit,
                            boolean discretize)
    {
        double gain = Math.pow(10.0, 0.05 * sampleRate);

        if (bandLimit) gain *= -1.0;

        double G2 = Math.pow(10.0, quality / 40.0);

        double W0 = Math.PI * 2.0 * frequency;
        W0 = Math.min(W0, 2.9845129834596005);
        W0 = Math.max(W0, 0.0);

        double cosw0 = Math.cos(W0);
        double alpha = discretize ? (Math.sin(W0 * 0.5) / gainDb) : (Math.sin(W0) / (2.0 * gainDb));

        // a0 = G2/(G2 + alpha) = 1/(1 + alpha/G2) normalizes the denominator. Numerator terms use
        // α·G2 and denominator terms α/G2, which leaves gain at DC and Nyquist. At W0 they give
        // gain·G2² = gain·10^(quality/20), a peak or dip of quality dB, with gainDb acting as the
        // Q.
        double a0 = G2 / (G2 + alpha);

        b0Coeff = a0 * gain * (1.0 + alpha * G2);
        b1Coeff = a0 * gain * (-2.0 * cosw0);
        b2Coeff = a0 * gain * (1.0 - alpha * G2);
        a1Coeff = a0 * (-2.0 * cosw0);
        a2Coeff = a0 * (1.0 - (alpha / G2));
    }

    void designHighpassAlt (float frequency,
                            float quality,
                            float gainDB,
                            float sampleRate,
                            boolean bandLimit,
                            boolean discretize)
    {
        double gain = Math.pow(10.0, 0.05 * sampleRate);

        if (bandLimit) gain *= -1.0;

        double G2 = Math.pow(10.0, 0.05 * quality);

        double W0 = Math.PI * 2.0 * frequency;
        W0 = Math.min(W0, 2.9845129834596005);
        W0 = Math.max(W0, 0.0);

        double cosw0 = Math.cos(W0);
        double alpha = discretize ? (Math.sin(W0 * 0.5) / gainDB) : (Math.sin(W0) / (2.0 * gainDB));

        double onePlusAlpha = alpha + 1.0;
        double a0 = 1.0 / onePlusAlpha;
        double scaledGain = gain * a0;
        double A = G2 - 1.0;

        // The ±A·alpha terms cancel at DC and Nyquist, where the response is gain. At W0 they
        // scale it by 1 + A = G2 = 10^(quality/20), so quality sets a peak in dB centred on
        // frequency, and gainDB acts as the Q.
        b0Coeff = scaledGain * (A * alpha + onePlusAlpha);
        double minus2Cos = cosw0 * -2.0;
        b1Coeff = scaledGain * minus2Cos;
        double oneMinusAlpha = 1.0 - alpha;
        b2Coeff = scaledGain * (A * -alpha + oneMinusAlpha);
        a1Coeff = minus2Cos * a0;
        a2Coeff = a0 * oneMinusAlpha;
    }



    double square(double a)
    {
        return a * a;
    }

    /**
     * These are the terms of H(z) = (b0 + b1·z⁻¹ + b2·z⁻²)/(1 + a1·z⁻¹ + a2·z⁻²), the form
     * getMagnitudeResponse evaluates.
     */
    double b0Coeff;
    double b1Coeff;
    double b2Coeff;
    double a1Coeff;
    double a2Coeff;
    /**
     * Cleared by resetState and the constructor. No design method writes them.
     */
    double feedbackA1Coeff;
    double inputHistory1;
    double inputHistory2;
}
