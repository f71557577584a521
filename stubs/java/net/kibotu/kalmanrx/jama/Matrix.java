/*
 * Stand-in for jama.Matrix as shipped in KalmanRx (net.kibotu.kalmanrx, a JitPack library that is
 * not served). A dense matrix of doubles with the members the heart_rate_monitor tool calls
 * (constructors, identity, get, set) and the arithmetic that JKalman needs.
 */
package net.kibotu.kalmanrx.jama;

public class Matrix {

    private final int rows;
    private final int cols;
    private final double[][] a;

    /** A rows x cols matrix of zeros. */
    public Matrix(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
        this.a = new double[rows][cols];
    }

    /** A matrix holding a copy of the given rows, which must all have the same length. */
    public Matrix(double[][] values) {
        this(values.length, values[0].length);
        for (int i = 0; i < rows; i++) {
            System.arraycopy(values[i], 0, a[i], 0, cols);
        }
    }

    /** A new matrix of this one's shape with ones on the diagonal and zeros elsewhere. */
    public Matrix identity() {
        Matrix m = new Matrix(rows, cols);
        for (int i = 0; i < Math.min(rows, cols); i++) {
            m.a[i][i] = 1.0;
        }
        return m;
    }

    public double get(int row, int col) {
        return a[row][col];
    }

    public void set(int row, int col, double value) {
        a[row][col] = value;
    }

    public int getRowDimension() {
        return rows;
    }

    public int getColumnDimension() {
        return cols;
    }

    public Matrix times(Matrix b) {
        if (cols != b.rows) {
            throw new IllegalArgumentException("Matrix inner dimensions must agree.");
        }
        Matrix m = new Matrix(rows, b.cols);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < b.cols; j++) {
                double s = 0;
                for (int k = 0; k < cols; k++) {
                    s += a[i][k] * b.a[k][j];
                }
                m.a[i][j] = s;
            }
        }
        return m;
    }

    public Matrix plus(Matrix b) {
        return combine(b, 1.0);
    }

    public Matrix minus(Matrix b) {
        return combine(b, -1.0);
    }

    private Matrix combine(Matrix b, double sign) {
        if (rows != b.rows || cols != b.cols) {
            throw new IllegalArgumentException("Matrix dimensions must agree.");
        }
        Matrix m = new Matrix(rows, cols);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                m.a[i][j] = a[i][j] + sign * b.a[i][j];
            }
        }
        return m;
    }

    public Matrix transpose() {
        Matrix m = new Matrix(cols, rows);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                m.a[j][i] = a[i][j];
            }
        }
        return m;
    }

    /** The inverse of a square matrix, by Gauss-Jordan elimination with partial pivoting. */
    public Matrix inverse() {
        if (rows != cols) {
            throw new IllegalArgumentException("Matrix must be square.");
        }
        int n = rows;
        double[][] w = new double[n][2 * n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(a[i], 0, w[i], 0, n);
            w[i][n + i] = 1.0;
        }
        for (int c = 0; c < n; c++) {
            int p = c;
            for (int r = c + 1; r < n; r++) {
                if (Math.abs(w[r][c]) > Math.abs(w[p][c])) {
                    p = r;
                }
            }
            if (w[p][c] == 0.0) {
                throw new RuntimeException("Matrix is singular.");
            }
            double[] t = w[p];
            w[p] = w[c];
            w[c] = t;
            double d = w[c][c];
            for (int j = 0; j < 2 * n; j++) {
                w[c][j] /= d;
            }
            for (int r = 0; r < n; r++) {
                if (r != c && w[r][c] != 0.0) {
                    double f = w[r][c];
                    for (int j = 0; j < 2 * n; j++) {
                        w[r][j] -= f * w[c][j];
                    }
                }
            }
        }
        Matrix m = new Matrix(n, n);
        for (int i = 0; i < n; i++) {
            System.arraycopy(w[i], n, m.a[i], 0, n);
        }
        return m;
    }
}
