// Stand-in for the platform's servlet framework: the request's character encoding, UTF-8 when it names none.
package com.matrixone.servlet;

import jakarta.servlet.http.HttpServletRequest;

public class Framework {
	public static String getCharacterEncoding(HttpServletRequest request) {
		String enc = request.getCharacterEncoding();
		return enc != null ? enc : "UTF-8";
	}
}
