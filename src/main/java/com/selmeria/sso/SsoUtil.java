/*
 * Builds and checks SSO keys. getKey joins user fields with "<<" into an Sso, and makeSsoKey
 * hashes username+domain, then +privateKey, then +makeTime with MD5, appending the hex username
 * and the hex time. getUserInfo and validKey hand the key to validSsoKey, which decodes username
 * and time, rebuilds the hash and compares; a key passes only until its embedded time is earlier
 * than now. validKey then passes the user fields to a Valid class loaded by name and includes the
 * path it returns. Logs go to daily files under logpath.
 */
package com.selmeria.sso;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SsoUtil
{

    
    /**
     * Two hex digits above 7F wrap to negative bytes, e.g. "FF" gives 255 and then -1, which is
     * the raw byte GBK decoding needs.
     */
    private static byte HEXToByte(String hex)
    {
        return Integer.valueOf(hex, 16).byteValue();
       
    }

  
    /**
     * Non-hex input throws NumberFormatException, which surfaces as a failed validation.
     */
    private static int HEXToInt(String hex)
    {
		return Integer.valueOf(hex, 16);
        
    }


    /**
     * Masking with 15 after the unsigned shift keeps only the high nibble even for negative bytes,
     * e.g. 0xFF gives "FF" and 0x3C gives "3C".
     */
    private static final String byteHEX(byte ib)
    {
        char[] digit = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
        };
        char[] ob = new char[2];
        ob[0] = digit[ib >>> 4 & 15];
        ob[1] = digit[ib & 15];
        return new String(ob);
    }


    private static String bytesHEX(byte b[])
    {
        StringBuffer s = new StringBuffer();
        for(int i = 0; i < b.length; i++)
            s.append(byteHEX(b[i]));

        return s.toString();
    }

    /**
     * Tokens include the separators, so "logs/sso" tries "logs", "logs/" and "logs/sso" in turn.
     * Returns false only when a mkdir call throws.
     */
    private static boolean createFolder(String folder) {
		StringTokenizer st= new StringTokenizer(folder, "/\\", true);
		String path="";
		boolean b=true;
        while (st.hasMoreTokens()) {
			path += st.nextToken();
			File f=new File(path);
			if(!f.exists()){
				try{
					f.mkdir();
				}catch(Exception e){
						b=false;
						e.printStackTrace();
				}
			}
        }
		return b;
	}

    // Date and time as hex, separated by a random letter G..X that can't be a hex digit
    private static String encodeTime(String timeString){
		// Example: "12345678" plus "093703" gives "BC614E", a letter, then "16E07"; the leading
		// zero of the time is lost here and restored by padding in validSsoKey.
		String Y_M_D=timeString.substring(0,8);
		String H_M_S=timeString.substring(8);
		// 18 choices from 'G' up to 'X', all above 'F', so the decoder can find the split.
		int c='G'+(int)(Math.random()*18);
		String randC=new Character((char)c).toString();
		return new StringBuffer().append(toHEX(Integer.parseInt(Y_M_D))).append(randC).append(toHEX(Integer.parseInt(H_M_S))).toString();
	}

    /**
     * Returns "rand=<key>" ready to append to a URL, or null when userinfo is null or key building
     * fails.
     */
    public static String getKey(int expired, String domain, String privateKey, String userinfo[], String logpath)
    {
        String result = null;
        Sso sso = new Sso();
        String username = null;
        if(userinfo == null)
            return null;
        username = "";

		int i=0;
        // Joins with a trailing "<<" that the next step strips, e.g. {"u1","42"} becomes "u1<<42".
        // An empty array leaves an empty username, which still yields a key.
        for(i = 0; i < userinfo.length; i++)
			username = new StringBuffer().append(username).append(userinfo[i]).append(SEP_USERINFO).toString();
        
		if(i>0)
			username=username.substring(0,username.length()-SEP_USERINFO.length());
        
        if(domain != null)
            sso.setDomain(domain);
        
        // Non-positive values leave expired at 0, so the key's time is the moment it is made.
        if(expired > 0)
            sso.setExpired(expired);
        
        if(username != null)
            sso.setUsername(username);
        
        if(privateKey != null)
            sso.setPrivateKey(privateKey);
        
        try
        {
            makeSsoKey(sso);
            result = new StringBuffer().append("rand=").append(sso.getSsoKey()).toString();
        
        }catch(Exception e){
			// Errors are logged, not thrown; the method then returns null.
			writeErr(logpath,e);
        }
        return result;
    }


    public static String getKey(int expired, String domain, String privateKey, String userinfo[])
    {
        return getKey(expired, domain, privateKey, userinfo, null);
    }

    /**
     * Returns null when rand is null; throws when the key is malformed, expired or does not match
     * domain and privateKey.
     */
    public static String[] getUserInfo(String rand, String domain, String privateKey)
        throws Exception
    {
        String result[] = null;
        if(rand == null)
            return result;
        Sso sso = new Sso();
        if(domain != null)
            sso.setDomain(domain);
        if(privateKey != null)
            sso.setPrivateKey(privateKey);
        sso.setSsoKey(rand);
        validSsoKey(sso);
        result = split(sso.getUsername(), SEP_USERINFO);
        return result;
    }

    /**
     * Same as the string form, with rand taken from the request parameter "rand".
     */
    public static String[] getUserInfo(HttpServletRequest request, HttpServletResponse response, String domain, String privateKey)
        throws Exception
    {
        String result[] = null;
        String rand = request.getParameter("rand");
        if(rand == null)
            return result;
        Sso sso = new Sso();
        if(domain != null)
            sso.setDomain(domain);
        if(privateKey != null)
            sso.setPrivateKey(privateKey);
        sso.setSsoKey(rand);
        validSsoKey(sso);
        result = split(sso.getUsername(), SEP_USERINFO);
        return result;
    }

    /**
     * Hashes the GBK bytes and returns 32 uppercase hex characters; a null source gives "".
     */
    private static String makeMD5(String source)
        throws Exception
    {
        if(source == null)
            return "";
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(source.getBytes("GBK"));
            byte b[] = md.digest();
            return bytesHEX(b);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        throw new Exception(new StringBuffer().append("No found SsoKey by ").append(source).toString());
    }

    /**
     * Every check runs before the field is used, so a missing username, domain or private key
     * throws before any hashing.
     */
    private static void makeSsoKey(Sso model)
        throws Exception
    {
        String result = null;
        if(model.getUsername() == null)
            throw new Exception("Username isn't defined");
        result = model.getUsername() != null ? model.getUsername() : "";
        if(model.getDomain() == null)
            throw new Exception("Domain isn't defined");
        result = new StringBuffer().append(result).append(model.getDomain() != null ? model.getDomain() : "").toString();
        result = makeMD5(result);
        if(model.getPrivateKey() == null)
            throw new Exception("PrivateKey isn't defined");
        result = new StringBuffer().append(result).append(model.getPrivateKey() != null ? model.getPrivateKey() : "").toString();
        result = makeMD5(result);
        if(model.getMakeTime() == null)
            throw new Exception("MakeTime is not defined");
        result = new StringBuffer().append(result).append(model.getMakeTime() != null ? model.getMakeTime() : "").toString();
        result = makeMD5(result);
        if(model.getUsername() != null)
        {
            String hexUsername = bytesHEX(model.getUsername().getBytes("GBK"));
            // The length is of the hex string, twice the GBK byte count, e.g. "u1" gives "7531"
            // and length "04". It must fit two hex digits.
            String lenHex = toHEX(hexUsername.length());
            if(lenHex.length() <= 1)
                lenHex = new StringBuffer().append("0").append(lenHex).toString();
            if(lenHex.length() > 2)
                throw new Exception("Username is too long");
            result = new StringBuffer().append(result).append(lenHex).append(hexUsername).toString();
        }
        result = new StringBuffer().append(result).append(encodeTime(model.getMakeTime())).toString();
        model.setSsoKey(result);
    }

    /**
     * The -1 limit keeps trailing empty fields, so "a<<" gives {"a", ""}; null or empty input
     * gives an empty array.
     */
    private static String[] split(String src, String delim)
    {
        String result[] = null;
        List list = new ArrayList();
        if(src == null || src.length() == 0)
            return new String[0];
        String tokens[] = src.split(Pattern.quote(delim), -1);
        for(int i = 0; i < tokens.length; i++)
        {
            String token = tokens[i];
            list.add(token);
        }

        result = new String[list.size()];
        for(int i = 0; i < list.size(); i++)
            result[i] = list.get(i).toString();

        return result;
    }

    /**
     * No padding: 4 gives "4".
     */
    private static String toHEX(int b)
    {
        return Integer.toHexString(b).toUpperCase();
    }

    /**
     * Returns silently if "rand" is absent. Every failure is logged, never thrown. With a null
     * className the key is checked but nothing else happens.
     */
    public static void validKey(HttpServletRequest request, HttpServletResponse response, String logpath, String domain, String privateKey, String className)
    {
        String rand = request.getParameter("rand");
        if(rand == null)
		{
            return;
		}
        Sso sso = new Sso();
        if(domain != null)
            sso.setDomain(domain);
        if(privateKey != null)
            sso.setPrivateKey(privateKey);
        String reDispatcherStr = null;
        try
        {
            sso.setSsoKey(rand);
            validSsoKey(sso);
            if(className != null){
                String userinfo[] = split(sso.getUsername(), SEP_USERINFO);
                if(userinfo == null || userinfo.length == 0)
                    throw new Exception("userinfo is null!");
				writeOut(logpath,new StringBuffer().append("username=").append(userinfo[0]).append(" login!").toString());
                // The named class needs a public no-argument constructor.
                Object o = Class.forName(className).newInstance();
                if(!(o instanceof Valid))
                    throw new Exception("type class is error!");
                Valid valid = (Valid)o;

                // An unknown user is registered first; the password and environment are set up
                // only if the user exists or registration succeeds.
                boolean flag = valid.userExist(userinfo);
                if(!flag){
                    flag = valid.registerUser(userinfo);
				}
                if(flag){
                    String password = valid.getUserPassword(userinfo);
                    reDispatcherStr = valid.initEnv(request, response, userinfo, password);
				}
            }
        }
        catch(Exception e)
        {
			writeErr(logpath,e);
        }
        // include adds the target's output to the current response rather than forwarding to it.
        if(reDispatcherStr != null)
            try{
                RequestDispatcher dis = request.getRequestDispatcher(reDispatcherStr);
                dis.include(request, response);
            }catch(Exception e){
				writeErr(logpath,e);
			}
    }

    public static void validKey(HttpServletRequest request, HttpServletResponse response, String domain, String privateKey, String className)
    {
        validKey(request, response, null, domain, privateKey, className);
    }

    // Key layout: 32-char MD5, 2-char hex length of the hex username, hex username, encoded time
    private static void validSsoKey(Sso model)
        throws Exception
    {
        // The old username and time are saved so a failure leaves the model as it was.
        String ssoKey = model.getSsoKey();
        String _oldUsername = model.getUsername();
        String _oldMakeTime = model.getMakeTime();
        try{
            if(ssoKey == null)
                throw new Exception("key is null!");
            // A key needs more than the 32 hash characters plus 2 length characters.
            if(ssoKey.length() <= 34)
                throw new Exception("key length is error!");
            String _md5 = ssoKey.substring(0, 32);
            String _usernameLenHex = ssoKey.substring(32, 34);
            // E.g. length "04" puts the hex username at 34 to 38 and the encoded time from 38 on.
            if(ssoKey.length() <= 34 + HEXToInt(_usernameLenHex))
                throw new Exception("key length is error!");
            String _usernameHex = ssoKey.substring(34, 34 + HEXToInt(_usernameLenHex));
            String _dateHex = ssoKey.substring(34 + HEXToInt(_usernameLenHex));
            byte c[] = new byte[_usernameHex.length() / 2];
            for(int i = 0; i < _usernameHex.length(); i+=2)
                c[i / 2] = HEXToByte(_usernameHex.substring(i, i + 2));

            String username = new String(c, "GBK");
            String date = "";
            // The first character above 'F' is the separator from encodeTime; both halves are
            // padded back to 8 and 6 digits, e.g. 93703 becomes "093703".
            for(int j = 0; j < _dateHex.length(); j++)
            {
                char c1 = _dateHex.charAt(j);
				if (c1 > 'F')
				{
					String _yearMonthDay = new StringBuffer().append(HEXToInt(_dateHex.substring(0, j))).toString();
					for(int t=_yearMonthDay.length();t<8;t++){
						_yearMonthDay=new StringBuffer().append("0").append(_yearMonthDay).toString();
					}
					String _hourMinuteSecond = new StringBuffer().append(HEXToInt(_dateHex.substring(j + 1))).toString();
					for(int t=_hourMinuteSecond.length();t<6;t++){
						_hourMinuteSecond=new StringBuffer().append("0").append(_hourMinuteSecond).toString();
					}
					date = new StringBuffer().append(_yearMonthDay).append(_hourMinuteSecond).toString();
					break;
				}
            }

            // A fresh model from getUserInfo or validKey has no username, so the decoded one is
            // used.
            if(model.getUsername() == null)
                model.setUsername(username);
            if(model.getDomain() == null)
                throw new Exception("Domain isn't defined");
            if(model.getPrivateKey() == null)
                throw new Exception("PrivateKey isn't defined");
            // getMakeTime on this model yields the current time, since expired is 0. If no
            // separator was found, date stays empty and the key counts as expired.
            if(model.getMakeTime().compareTo(date) > 0)
                throw new Exception("Key is Expired");
            model.setMakeTime(date);
            // Rebuilding with the decoded username and time makes those key parts part of the
            // hash, so only the 32-character prefix is compared.
            makeSsoKey(model);
            if(!model.getSsoKey().substring(0, 32).equals(_md5))
                throw new Exception("Valid Key fail");
        }catch(Exception e){
			model.setUsername(_oldUsername);
            model.setMakeTime(_oldMakeTime);
			// Restores the saved values before rethrowing.
			throw e;
		}
    }

	private static void writeErr(String path, Object o) 
	{
		writelog(path,o,1);
		
	}
	private static void writeOut(String path, Object o) 
	{
		writelog(path,o,0);
		
	}

	/**
	 * Skips when there is nothing to log, no path or the folder can't be made. It appends to
	 * sso_err_yyyyMMdd.log (type 1) or sso_out_yyyyMMdd.log (type 0).
	 */
	private static void writelog(String path, Object o, int type) 
	{
		if(o==null) return;
		if(path==null) return;

		if(!createFolder(path)) return;

		Calendar cal=Calendar.getInstance();
		String times=new StringBuffer().append(cal.get(Calendar.YEAR))
			.append((cal.get(Calendar.MONTH)+1)>9?(new StringBuffer().append(cal.get(Calendar.MONTH)+1).toString()):(new StringBuffer().append("0").append(cal.get(Calendar.MONTH)+1).toString()))
			.append((cal.get(Calendar.DAY_OF_MONTH))>9?(new StringBuffer().append(cal.get(Calendar.DAY_OF_MONTH)).toString()):(new StringBuffer().append("0").append(cal.get(Calendar.DAY_OF_MONTH)).toString())).toString();
		
		if(type==1)
			times=new StringBuffer().append("sso_err_").append(times).append(".log").toString();
		if(type==0)
			times=new StringBuffer().append("sso_out_").append(times).append(".log").toString();

		String filename=new StringBuffer().append(path).append(File.separator).append(times).toString();
		// Avoids a doubled separator when path already ends with one.
		if(path.endsWith("/")||path.endsWith("\\")){
			filename=new StringBuffer().append(path).append(times).toString();
		}

		FileWriter out=null;
		try{
			out=new FileWriter(filename,true);
			out.write(new StringBuffer().append("[").append(cal.getTime().toString()).append("]").toString());
			// Exceptions are written as stack traces and Strings as text; any other object gets
			// only the timestamp line.
			if(o instanceof Exception){
				((Exception)o).printStackTrace(new PrintWriter(out));
			}
			if(o instanceof String){
				out.write((String)o);
			}
			out.write("\r\n");
			out.flush();
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			try{
				if(out!=null){
					out.close();
				}
			}catch(Exception ex){
			}
		}
	}

	/**
	 * Field values that contain "<<" will split into extra fields when read back.
	 */
	private static String SEP_USERINFO= "<<";
}
