// Stand-in for the platform's person: the user signed in with the context.
package com.matrixone.apps.common;

import matrix.db.Context;

public class Person {
	final String _name;

	private Person(String name) {
		_name = name;
	}

	public static Person getPerson(Context ctx) {
		return new Person(ctx.getUser());
	}
}
