// Stand-in for the platform's database exception: the error every database call of the stand-in throws.
package matrix.util;

public class MatrixException extends Exception {
	public MatrixException(String message) {
		super(message);
	}
}
