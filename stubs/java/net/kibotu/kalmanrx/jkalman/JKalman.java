/*
 * Stand-in for jkalman.JKalman as shipped in KalmanRx (net.kibotu.kalmanrx, a JitPack library that
 * is not served). A linear Kalman filter with the members the heart_rate_monitor tool calls.
 *
 * State x (dp x 1), measurement z (mp x 1). Until set otherwise, the transition matrix F and the
 * process noise Q are identities, the measurement matrix H takes the first mp state values, the
 * measurement noise R is the identity and the state and its error covariance P start at zero.
 */
package net.kibotu.kalmanrx.jkalman;

import net.kibotu.kalmanrx.jama.Matrix;

public class JKalman {

    private Matrix statePre;
    private Matrix statePost;
    private Matrix transitionMatrix;
    private final Matrix measurementMatrix;
    private final Matrix processNoiseCov;
    private final Matrix measurementNoiseCov;
    private Matrix errorCovPre;
    private Matrix errorCovPost;

    public JKalman(int dynamParams, int measureParams) {
        if (dynamParams <= 0 || measureParams <= 0) {
            throw new IllegalArgumentException("Kalman filter: Illegal dimensions.");
        }
        statePre = new Matrix(dynamParams, 1);
        statePost = new Matrix(dynamParams, 1);
        transitionMatrix = new Matrix(dynamParams, dynamParams).identity();
        measurementMatrix = new Matrix(measureParams, dynamParams).identity();
        processNoiseCov = new Matrix(dynamParams, dynamParams).identity();
        measurementNoiseCov = new Matrix(measureParams, measureParams).identity();
        errorCovPre = new Matrix(dynamParams, dynamParams);
        errorCovPost = new Matrix(dynamParams, dynamParams);
    }

    /** Time update: x' = F x, P' = F P F^T + Q. Returns the predicted state. */
    public Matrix Predict() {
        statePre = transitionMatrix.times(statePost);
        errorCovPre = transitionMatrix.times(errorCovPost).times(transitionMatrix.transpose())
                .plus(processNoiseCov);
        return statePre;
    }

    /**
     * Measurement update with z: K = P' H^T (H P' H^T + R)^-1, x = x' + K (z - H x'),
     * P = (I - K H) P'. Returns the corrected state.
     */
    public Matrix Correct(Matrix measurement) {
        Matrix ht = measurementMatrix.transpose();
        Matrix s = measurementMatrix.times(errorCovPre).times(ht).plus(measurementNoiseCov);
        Matrix gain = errorCovPre.times(ht).times(s.inverse());
        statePost = statePre.plus(gain.times(measurement.minus(measurementMatrix.times(statePre))));
        errorCovPost = errorCovPre.minus(gain.times(measurementMatrix).times(errorCovPre));
        return statePost;
    }

    public void setTransition_matrix(Matrix transitionMatrix) {
        this.transitionMatrix = transitionMatrix;
    }

    public Matrix getError_cov_post() {
        return errorCovPost;
    }

    public void setError_cov_post(Matrix errorCovPost) {
        this.errorCovPost = errorCovPost;
    }
}
