/*
 * Holds a policy reply's code, message and untyped item list, and response starts non-null.
 */
package com.wellevik.lib.nsrm.http;

import java.util.ArrayList;

public class KPODPolicyJSON {
	
	public String code;
	public String msg;
	public Response response = new Response();
	
	public class Response {
		private ArrayList items = new ArrayList();
		
		public final ArrayList getItems() { return items; }
	}
}
