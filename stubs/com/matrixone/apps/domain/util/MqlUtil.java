// Stand-in for the platform's MQL helper: runs the command on the stand-in database.
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class MqlUtil {
	public static String mqlCommand(Context ctx, boolean notify, String command, boolean escape, String[] args) throws MatrixException {
		return MQLCommand.exec(ctx, command, args);
	}
}
