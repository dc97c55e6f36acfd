package ca.uol.aig.fftpack;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Stand-in for jfftpack's RealDoubleFFT (not served by Maven Central). The transform is done by
 * JTransforms; ft leaves FFTPack's order in the array: index 0 the sum, then the real and
 * imaginary parts of frequency 1, 2, ... in turn, the last index the Nyquist term.
 */
public class RealDoubleFFT {
	private final int n;
	private final DoubleFFT_1D fft;

	public RealDoubleFFT(int n) {
		this.n = n;
		fft = new DoubleFFT_1D(n);
	}

	/** Forward real transform of x, in place. */
	public void ft(double[] x) {
		fft.realForward(x);
		// JTransforms gives [Re0, Re(n/2), Re1, Im1, Re2, Im2, ...]: move the Nyquist term to the end.
		double nyquist = x[1];
		System.arraycopy(x, 2, x, 1, n - 2);
		x[n - 1] = nyquist;
	}
}
