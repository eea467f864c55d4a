// Stand-in for the platform's procedure base (procQL): the platform calls doInvoke with the session and the arguments.
package com.lanvebex.vplm.procQL;

public abstract class JavaInvocationWrapper {
	protected abstract Object[] doInvoke(String sessionOrAppId, Object[] args, boolean[] retFlags) throws Exception;
}
