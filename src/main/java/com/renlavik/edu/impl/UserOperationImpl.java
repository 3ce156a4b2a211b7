/*
 * Keeps one app-wide login state and parses the server's login reply. init must run before
 * getInstance, or getInstance throws UninitializedException. The first init call stores the
 * Context and sets the state to UNLOGGED, and later calls change nothing. loggedInSucc,
 * loggedInFail and loggedOut write the inherited UserLoginStatus fields, and getLoginStatus hands
 * out the instance itself as that view. Saved credentials and the save-password flag go through
 * ClientModel, and the user-name prompts come from shared preferences. loginServer parses the
 * reply with the inner SAX handler, copies mail and user-type values into ClientModel, and returns
 * a ServerResponse.
 */
package com.renlavik.edu.impl;

import android.content.Context;
import android.util.Log;

import com.renlavik.edu.ClientModel;
import com.renlavik.edu.business.ServerResponse;
import com.renlavik.edu.business.UserLoginStatus;
import com.renlavik.edu.business.UserOperation;
import com.renlavik.edu.exception.PduParseException;
import com.renlavik.edu.exception.UninitializedException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>Description: 针对用户登录操作的接口实现类</p>
 */
public class UserOperationImpl extends UserLoginStatus implements UserOperation
{
	//Android系统设置参数文件名
    private static final String SHARED_PREFS_NAME = "MonitoringClient";
    
    /**
     * Preference keys shared within the package; inside this class only KEY_USER_PROMPT is read.
     */
    static final String KEY_USER_NAME = "user_name";
    static final String KEY_USER_PASS = "user_pass";
    static final String KEY_USER_PROMPT = "user_prompt";
    static final String KEY_SAVE_PASS = "preference_save_pass";
    static final String KEY_AUTOMATIC_LOGIN = "preference_automatic_login";
    
    //单例模式
	private static UserOperationImpl instance;

	/**
	 * Set once by init and used only to open the shared preferences in getUserNamePrompt.
	 */
	private Context appContext;
	
	/**
	 * 获取UserOperationImpl的实例
	 * @throws UninitializedException 如果尚未调用init初始化，抛出该异常
	 * @return
	 */
    public static UserOperationImpl getInstance() throws UninitializedException
    {
    	// No instance is created lazily here, so callers depend on init having run earlier.
    	if (instance == null)
    	{
    		throw new UninitializedException();
    	}
        return instance;
    }   
	
    /**
     * Synchronized so two first calls racing each other still create one instance. A later call
     * with another Context keeps the Context stored first.
     */
    public static synchronized void init(Context appContext)
    {
    	if (instance == null)
    	{
    		instance = new UserOperationImpl();
    		instance.appContext = appContext;
    		instance.logginStatus = LoginStatusType.UNLOGGED;
    	}
    }

    /**
     * @see com.renlavik.edu.business.UserOperation#getUserNamePrompt()
     */
	@Override
	public String[] getUserNamePrompt() 
	{		
		// 用户名以"|"分隔
		return appContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_USER_PROMPT, "").split("\\|");
	}

    /* (non-Javadoc)
	 * @see com.renlavik.edu.business.UserOperation#isPassSaved()
	 */
	@Override
	public boolean isPassSaved() 
	{
		// The flag lives in ClientModel, not in the shared preferences this class opens.
		return ClientModel.getInstance().isSavePass();
	}

	/* (non-Javadoc)
	 * @see com.renlavik.edu.business.UserOperation#changeSavePassOption(boolean)
	 */
	@Override
	public void changeSavePassOption(boolean isToSave) 
	{
		ClientModel.getInstance().setIsSavePass(isToSave);
	}

	/**
	 * @see com.renlavik.edu.business.UserOperation#getSavedUserName()
	 */
	@Override
	public String getSavedUserName() 
	{
		return ClientModel.getInstance().getUserName();
	}

	/**
	 * @see com.renlavik.edu.business.UserOperation#getSavedPass()
	 */
	@Override
	public String getSavedPass() 
	{
		return ClientModel.getInstance().getUserpwd();
	}
	
	/**
	 * 返回用户状态信息
	 * @return
	 */
	@Override
	public UserLoginStatus getLoginStatus()
	{
		// Returns the live object, so a caller holding it sees every later login or logout change.
		return this;
	}

	/**
	 * @see com.renlavik.edu.business.UserOperation#loggedInSucc(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.util.Date)
	 */
	@Override
	public void loggedInSucc(String userName, String password, String areaCode, String sessionId, Date loggedInTime) 
	{
		//记录用户登录相关信息
		this.currentUserName = userName;
		// The password is kept in memory with the other session fields.
		this.currentUserPass = password;
		this.areaCode = areaCode;
		this.currentSessionId = sessionId;
		this.loggedInTime = loggedInTime;
		// Cleared so a logout time from an earlier session is not shown against this login.
		this.loggedOutTime = null;
		
		//设置登录状态
		this.logginStatus = LoginStatusType.LOGGED_IN;
	}

	/**
	 * @see com.renlavik.edu.business.UserOperation#loggedInFail(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.util.Date)
	 */
	@Override
	public void loggedInFail(String userName, String password, String areaCode, String sessionId, Date loggedInTime) 
	{
		//设置登录状态
		this.logginStatus = LoginStatusType.LOGGED_ERROR;
		
		//记录错误信息
		this.currentUserName = userName;
		// Records the same fields as a successful login; only the status value differs.
		this.currentUserPass = password;
		this.areaCode = areaCode;
		this.currentSessionId = sessionId;
		this.loggedInTime = loggedInTime;
		this.loggedOutTime = null;		
	}
	
	/**
	 *@see com.renlavik.edu.business.UserOperation#loggedOut(java.util.Date)
	 */
	@Override
	public void loggedOut(Date loggedOutTime) 
	{
		//设置登录状态
		this.logginStatus = LoginStatusType.LOGGED_OUT;
		
		//记录登出时间
		this.loggedOutTime = loggedOutTime;
	}
	
	/**
	 * 登录服务器
	 * @param pduStream 服务器应答数据流
	 * @return 服务器响应
	 * @throws PduParseException
	 */
	@Override
	public ServerResponse loginServer(InputStream pduStream) throws PduParseException
	{
		try {
			// A new factory and parser are built for each call, so no parser state carries over
			// between logins.
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser fill localName, which the handler matches tags
			// against. Without it, localName may be empty and no field would be set.
			spf.setNamespaceAware(true);
			try {
				// Turns off external general and parameter entities so that entity references in
				// the reply do not load outside resources. The catch lets parsers that lack these
				// features carry on with their defaults.
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// 解析器不支持这些特性时忽略
			}
			SAXParser saxParser = spf.newSAXParser();
			 
			 UserLoginHandler handler = new UserLoginHandler();
			 
			 // Decodes the bytes as GB2312 through a character stream. With a character stream
			 // set, an encoding declared in the XML prolog does not change the decoding.
			 Reader isr = new InputStreamReader(pduStream, "gb2312");
			 InputSource is = new InputSource();
			 is.setCharacterStream(isr);
			 saxParser.parse(is, handler);
			 // Reached only after a successful parse.
			 pduStream.close();	
			 //设置邮件的服务器
			 ClientModel.getInstance().setEmailURI(handler.getMailIndexUrl());
			 //设置邮件的用户名
			 ClientModel.getInstance().setEmailName(handler.getMailUserName());
			 //设置用户身份
			 ClientModel.getInstance().setUsertype(handler.getUsertype());
			 // If the reply has no result element, the handler's default "-1" gives code -1; a
			 // reply with result 0 gives code 0. Text that is not a number throws
			 // NumberFormatException, and the catch below turns it into a PduParseException.
			 return new ServerResponse(Integer.valueOf(handler.getResult()), handler.getErrmsg());
		} 
		catch (Exception e) 
		{
			// Every failure here (parse, charset, number format or a ClientModel call) becomes
			// PduParseException. BasicCommTask.doInBackground maps that exception to
			// SERVER_PDU_ERROR when a task lets it through.
			e.printStackTrace();
			throw new PduParseException();
		}
	}
	
	/**
	 * Records the local name of the element that is open and copies the text of known elements
	 * into fields. Each parse uses a new handler.
	 */
	class UserLoginHandler extends DefaultHandler {
	
		 /*返回结果对象*/
		 public String result;
		 /*返回的错误代码*/
		 private String errcode;
		 /*返回的错误消息*/
		 private String errmsg;
		 /*需要登录的mail用户名*/
		 private String mailUserName;
		 /**
		  * Null unless the reply has a mailIndexUrl element.
		  */
		 private String mailIndexUrl;
		 /**
		  * Filled from the userRole element.
		  */
		 private String usertype;
		 
		 public String getResult() {
			 return result;
		 }
		 
		 public String getErrcode() {
			return errcode;
		}
			 public String getErrmsg() {
			return errmsg;
		}
				 
		  
	      public String getMailUserName(){
	    	  return mailUserName;
	      }
	      
	      public String getMailIndexUrl(){
	    	  return mailIndexUrl;
	      }
	      
	      public String getUsertype() {
			return usertype;
		}
	      
		 
		 /**
		  * Null between elements; text is only taken while it holds a name.
		  */
		 private String tagName = null;
		
	   //用来标识解析开始
	   @Override
	   public void startDocument() throws SAXException {
		    // Only result and errmsg get defaults. errcode, the mail fields and usertype stay null
		    // when their elements are absent.
		    result = "-1";
		    errmsg ="";
	    }  
	   
	   @Override
	   public void characters(char[] ch, int start, int length)
			        throws SAXException {
			   // Each call replaces the field, so text delivered in several chunks keeps only the
			   // last chunk. tagName stays set until the element closes.
			   if (tagName != null)
			   {
			    // errmsg is matched case-sensitively while the other tags ignore case, so an
			    // ErrMsg element is not read.
			    if (tagName.equals("errmsg")){
			     errmsg = new String(ch, start, length);
			    } else if (tagName.equalsIgnoreCase("result")) {
				     result = new String(ch, start, length);
				} else if (tagName.equalsIgnoreCase("errcode")) {
				     errcode = new String(ch, start, length);
				}
			    else if (tagName.equalsIgnoreCase("mailUserName")) {
			    	 mailUserName = new String(ch, start, length);
				     Log.i("mailUserName", mailUserName);
				}
				else if (tagName.equalsIgnoreCase("mailIndexUrl")) {
			    	 mailIndexUrl = new String(ch, start, length);
				}  
				else if (tagName.equalsIgnoreCase("userRole")) {
					usertype =  new String(ch, start, length);
				}
			   }     
	   }   	   

	   @Override
	   public void startElement(String namespaceURI, String localName,
			   String qName, Attributes atts) throws SAXException {
		// Logs each element name, using the name itself as the log tag.
		Log.i(localName, localName.toUpperCase());	    
		// A nested element replaces the parent's name here.
		tagName = localName;
	   }   
	 
	   
	   @Override
	   public void endElement(String uri, String localName, String name) throws SAXException {
		    // tagName is reset when any element closes, so text between elements is not taken.
		    if (localName.equalsIgnoreCase("vcom")){
		    	// The vcom element closing logs the mail URL, or "failed" when none was read.
		    	Log.i(localName, mailIndexUrl!=null?mailIndexUrl:"failed"); 
		    }        
		    tagName = null;
		   }
		 
		  }
		 
}
