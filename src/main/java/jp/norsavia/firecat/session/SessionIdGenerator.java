/*
 * Produces session ids as lowercase hex of an MD5 digest taken over the salt, the current time and
 * a random long drawn from one of several SecureRandom instances. The constructor fills the vector
 * of generators and obtains the digest. setSalt may replace the salt at any time, and
 * generateNewSession_id locks the shared MessageDigest while using it.
 */
package jp.norsavia.firecat.session;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import jp.norsavia.util.GenUtils;
import jp.norsavia.util.ObjVector;

public class SessionIdGenerator {

	private String generator_salt="";
	private ObjVector randomNumberGeneratorVector=null;
	private MessageDigest md5MessageDigest=null;
	public SessionIdGenerator() {
		randomNumberGeneratorVector=new ObjVector();
		String some_long_str=System.currentTimeMillis()+""+Runtime.getRuntime().freeMemory();
		String some_sequence=some_long_str.substring(some_long_str.length()-10,some_long_str.length());
		// Only the length of the returned index array is used; it sets how many SecureRandom
		// instances are created.
		int[] some_index_seq=GenUtils.getSortIndexForIntSequence(some_sequence,true);
		for(int i=0;i<some_index_seq.length;i++) {
			randomNumberGeneratorVector.addObj(new SecureRandom());
		}
		try {
			md5MessageDigest=MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
		}
	}
	public void setSalt(String generator_salt) {
		this.generator_salt=generator_salt;
	}
	public String generateNewSession_id() {
		String some_long_str=""+Runtime.getRuntime().freeMemory();
		// The last decimal digit of the free memory, 0 to 9, picks which generator supplies the
		// random long.
		int random_index=Integer.parseInt(some_long_str.substring(some_long_str.length()-1));
		long random_number=((Random)randomNumberGeneratorVector.getObjAt(random_index)).nextLong();
		long curr_time=System.currentTimeMillis();
		String large_random_str=this.generator_salt+"."+curr_time+"."+random_number;
		synchronized(this.md5MessageDigest) {
			// Reset clears any leftover input so that each id hashes only this string.
			this.md5MessageDigest.reset();
			this.md5MessageDigest.update(large_random_str.getBytes());
			StringBuffer stringBuffer=new StringBuffer();
			byte[] hex_buff=this.md5MessageDigest.digest();
			for(int i=0;i<hex_buff.length;i++) {
				// Masking with 0xFF turns a negative byte into a value from 0 to 255; for example,
				// byte -1 becomes 255 and prints as "ff". A 16-byte MD5 digest gives 32 hex
				// characters.
				String hex_str=Integer.toHexString(0xFF & hex_buff[i]);//将Byte转成Integer
		        if( hex_str.length() == 1 ) {
		        	//handle the '0'problem
		        	//When the value of int less 16,Java will give only 1-length string correspond to the that int value regardless of the leading 0
	                stringBuffer.append( '0' );
	                stringBuffer.append( hex_str );
		        }else{
		            stringBuffer.append( hex_str );
		        }
			}
			return stringBuffer.toString();
		}
	}
}
