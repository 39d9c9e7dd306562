// Replacement for xUtils 3 in this project: the error type DbManager reads declare.
package org.xutils.ex;

public class DbException extends Exception {

	public DbException(Throwable cause) {
		super(cause);
	}
}
