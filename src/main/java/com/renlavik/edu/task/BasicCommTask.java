/*
 * A base for background HTTP commands run as an AsyncTask. doInBackground builds a fresh
 * HttpClient and context from ClientModel, calls the subclass's _doInBackground, maps checked
 * exceptions to TaskResult values and closes the reply stream. Subclasses share state through the
 * protected fields: they set httpPost, pduStream, response and serverResponse, which are cleaned
 * up here and exposed by the getters. The UI-thread callbacks pass each stage to an optional
 * TaskListener and Feedback, and show a toast for most failures. As an Observer, the task cancels
 * itself on TaskManager's CANCEL_ALL unless setCancelable(false) was called.
 */
package com.renlavik.edu.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.renlavik.edu.ClientModel;
import com.renlavik.edu.business.ServerResponse;
import com.renlavik.edu.exception.PduParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public abstract class BasicCommTask extends AsyncTask<TaskParams, Object, TaskResult> implements Observer {

	private static final String TAG = "BasicCommTask";

	private TaskListener mListener = null;

	/** 命令结果反馈 */
	private Feedback mFeedback = null;
	/**
	 * httpClient and localContext are rebuilt on each run. httpPost, entity and pduStream are
	 * reset to null, while serverResponse and response are not reset here.
	 */
	protected HttpClient httpClient;
	protected HttpContext localContext;
	protected HttpUriRequest httpPost;
	protected ServerResponse serverResponse;
	protected InputStream pduStream;
	protected HttpResponse response;
	protected HttpEntity entity;

	/**
	 * Tasks react to CANCEL_ALL by default.
	 */
	private boolean isCancelable = true;

	public void setListener(TaskListener listener) {
		this.mListener = listener;
	}

	public TaskListener getListener() {
		return mListener;
	}

	/**
	 * 公开AsyncTask的publishProgress()方法
	 * 
	 * @param values
	 */
	public void doPublishProgress(Object... values) 
	{
		// Exposes AsyncTask's protected publishProgress so code outside the subclass can report
		// progress. The values arrive in onProgressUpdate on the UI thread.
		super.publishProgress(values);
	}

	/**
	 * The listener is notified before the feedback, and the feedback gets an empty message.
	 */
	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();

		if (mListener != null) 
		{
			mListener.onPreExecute(this);
		}

		if (mFeedback != null) 
		{
			mFeedback.start("");
		}
	}

	@Override
	protected void onPostExecute(TaskResult result) 
	{
		super.onPostExecute(result);
		// Toasts use the application context from ClientModel.
		Context myContext = ClientModel.getInstance().getApplicationContext();
		switch (result) 
		{
			case SUCCESS:
			{
				break;
			}
			case CANCELLED:
			{
				Toast.makeText(myContext, "请求已取消", Toast.LENGTH_SHORT).show();
				break;
			}
			case SERVER_ERROR:
			{
				Toast.makeText(myContext, "连接邮件服务失败", Toast.LENGTH_SHORT)
						.show();
				break;
			}
			case NETWORK_ERROR:
			{
				Toast.makeText(myContext, "连接网络失败", Toast.LENGTH_SHORT).show();
				break;
			}
			case SERVER_PDU_ERROR:
			{
				Toast.makeText(myContext, "账号或密码错误", Toast.LENGTH_SHORT).show();
				// The only result here that also changes shared state: it sets
				// ClientModel.loadBalanceFlag.
				ClientModel.loadBalanceFlag = true;
				break;
			}
			case REQUEST_ERROR:
			{
				Toast.makeText(myContext, "请求包含错误", Toast.LENGTH_SHORT).show();
				break;
			}
			case AREASREQUESTSUCCESS:
			{
				break;
			}
			case AREASREQUESTFAIL:
			{
				Toast.makeText(myContext, "取数据失败", Toast.LENGTH_SHORT).show();
				break;
			}
			case LOADBBALANCESUCCESS:
			{
				break;
			}
			case LOADBBALANCEFAIL:
			{
				Toast.makeText(myContext, "负载失败", Toast.LENGTH_SHORT).show();
				break;
			}
			case AREABYCODESUCCESS:
			{
				break;
			}
			// Covers FAILURE and AREABYCODEFAIL, and appends the server message when a response
			// exists.
			default:
			{
				Toast.makeText(myContext, 
						"服务器应答错误"
						+ (serverResponse == null ? "" : ": " + serverResponse.getResultMessage()), Toast.LENGTH_LONG)
					 .show();
				break;
			}
		}

		// Runs after the toast for every result, including the success values.
		if (mListener != null)
		{
			mListener.onPostExecute(this, result);
		}
		
		// Feedback is told of success for the success results, and of failure for the others.
		if (mFeedback != null)
		{
			if (result == TaskResult.SUCCESS || result == TaskResult.AREASREQUESTSUCCESS
					|| result == TaskResult.LOADBBALANCESUCCESS || result == TaskResult.AREABYCODESUCCESS)
			{
				mFeedback.success("");
			}
			else
			{
				mFeedback.failed("");
			}
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) 
	{
		super.onProgressUpdate(values);
		// The listener receives only the first progress value.
		if ((mListener != null) && (values != null && values.length > 0))
		{
			mListener.onProgressUpdate(this, values[0]);
		}
			
		if (mFeedback != null) 
		{
			mFeedback.update(values[0]);
		}
	}

	@Override
	protected void onCancelled() 
	{
		super.onCancelled();
		// Shutting down the connection manager ends a request still in flight. After a cancel,
		// AsyncTask calls onCancelled instead of onPostExecute, so the toast and listener calls
		// here replace those.
		if (httpClient != null) 
		{
			httpClient.getConnectionManager().shutdown();
		}
		if (mListener != null) 
		{
			mListener.onCancelled(this);
			Log.d(TAG, mListener.getName() + "已取消.");
			Toast.makeText(ClientModel.getInstance().getApplicationContext(),
					mListener.getName() + "已取消", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected TaskResult doInBackground(TaskParams... params) 
	{
		// A task cancelled before it starts returns without building a client.
		if (isCancelled()) 
		{
			return TaskResult.CANCELLED;
		}

		TaskResult result = TaskResult.SUCCESS;
		// 消除对流结果的重复引用.
		httpClient = ClientModel.getInstance().getServerRequestHelper()
				.prepareHttpClient();
		localContext = new BasicHttpContext();
		// Cleared so the finally block only handles a stream opened in this run.
		httpPost = null;
		entity = null;
		pduStream = null;

		try 
		{
			result = _doInBackground(params);
		} 
		catch (ClientProtocolException e) 
		{
			e.printStackTrace();
			// The catch order matters: ClientProtocolException extends IOException, so it must
			// come first to yield REQUEST_ERROR rather than NETWORK_ERROR.
			return TaskResult.REQUEST_ERROR;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();

			return TaskResult.NETWORK_ERROR;
		} 
		catch (PduParseException e) 
		{
			e.printStackTrace();

			return TaskResult.SERVER_PDU_ERROR;
		} 
		catch (RuntimeException e) 
		{
			// The request is aborted, then the exception is rethrown, so no TaskResult is
			// returned.
			if (httpPost != null) {
				httpPost.abort();
			}
			throw e;
		} 
		finally 
		{
			// 完成并清理连接
			if (pduStream != null) 
			{
				try 
				{
					pduStream.close();
				} 
				catch (IllegalStateException e) 
				{
					e.printStackTrace();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				// 当httpClient被成功回收时， 我们确保连接被管理器释放
				httpClient.getConnectionManager().shutdown();
			}
		}
		if (mFeedback != null) 
		{
			// Skipped when a catch has already returned, so 99 is reported only after
			// _doInBackground returns normally.
			mFeedback.update(99);
		}
		return result;
	}

	/**
	 * Subclasses store the reply stream in pduStream so it is closed afterwards. Exceptions from
	 * the throws list are mapped to TaskResult values by doInBackground.
	 */
	protected abstract TaskResult _doInBackground(TaskParams... params)
			throws ClientProtocolException, IOException, PduParseException,
			UnsupportedEncodingException;

	/**
	 * 接收从{@link TaskManager}而来的广播
	 * 
	 * 
	 * @see java.util.Observer#update(java.util.Observable,
	 *      java.lang.Object)
	 */
	@Override
	public void update(Observable observable, Object data) 
	{
		// Acts only on CANCEL_ALL, only when cancelable, and only on a running task; pending or
		// finished tasks are left alone. cancel(true) also interrupts the worker thread.
		if (TaskManager.CANCEL_ALL == ((Integer) data) && isCancelable) 
		{
			if (getStatus() == Status.RUNNING) 
			{
				cancel(true);
			}
		}
	}

	public void setCancelable(boolean cancelable) 
	{
		isCancelable = cancelable;
	}

	/**
	 * @param feedback
	 */
	public void setFeedback(Feedback feedback) 
	{
		this.mFeedback = feedback;
	}

	/**
	 * Null until a subclass sets it.
	 */
	public ServerResponse getServerResponse() 
	{
		return serverResponse;
	}

	public HttpResponse getHttpResponse() 
	{
		return response;
	}

}
