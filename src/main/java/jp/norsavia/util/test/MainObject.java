/*
 * Short checks of Java behaviour: field hiding between ParentObject and ChildObject, an assignment
 * skipped by an exception, and whole-string regex matching with one reused Matcher.
 */
package jp.norsavia.util.test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainObject {
	
	public void tryThis(){
		throw new NullPointerException();
	}

	public static void main(String[] arg){
		String str1 = "Original";
		
		ChildObject childObject = new ChildObject();
		// Fields resolve by static type, so the cast prints "From parent" and the plain access
		// prints "From child".
		System.out.println(((ParentObject) childObject).str);
		System.out.println(childObject.str);
		
		MainObject main_object = new MainObject();
		
		try{
			// tryThis always throws, so the next assignment never runs and str1 stays "Original"
			// in both prints.
			main_object.tryThis();
			str1 = "New String!";
		}
		catch(Exception e){
			System.out.println("Exception caught: " + str1);
		}
		System.out.println("str1: " + str1);
		String crlf = "\r\n";
		// CRLF is two characters, so this prints 2.
		System.out.println("CRLF: " + crlf.length());
		String uri = "/admin/index.nsp";
		// With matches() the expected results are: "/admin/index.nsp" true, "/index.nsp" false (no
		// /admin/ prefix), "/admin/index.jsp" false (wrong extension).
		String filter_pattern = "\\/admin\\/.*\\.nsp";
		Pattern nsp_exact_pattern = Pattern.compile(filter_pattern);
		Matcher nsp_matcher = nsp_exact_pattern.matcher(uri);
		//.matches() matches the filter exactly.
		System.out.println("\"" + uri + "\" matches \"" + filter_pattern + "\": " + nsp_matcher.matches());
		
		uri = "/index.nsp";
		// reset swaps in the new input on the same matcher, so the pattern is compiled once.
		nsp_matcher.reset(uri);
		//.matches() matches the filter exactly.
		System.out.println("\"" + uri + "\" matches \"" + filter_pattern + "\": " + nsp_matcher.matches());
		
		uri = "/admin/index.jsp";
		nsp_matcher.reset(uri);
		//.matches() matches the filter exactly.
		System.out.println("\"" + uri + "\" matches \"" + filter_pattern + "\": " + nsp_matcher.matches());
		
		// Prints (10) ="10", comparing implicit concatenation with Integer.toString.
		System.out.println("(" + 10 + ") =\"" + Integer.toString(10) + "\"");
	}

}
