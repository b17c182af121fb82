/*
 * Sends signed HTTP POST requests to one of several endpoint URLs and checks signed responses,
 * using a SHA-1 hex hash of the key placed before the text. Request objects made here keep a
 * reference to this Connection, which builds their URL connections. The factories that set a retry
 * count copy the current value into the request when they create it. Constructors that omit urls
 * or key fall back to the static defaults.
 */
package com.obvovel.adsystem;

import android.util.Pair;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Connection
{
  /**
   * BuildUrlConnection picks an endpoint by its index in this array.
   */
  final private URL[]  urls;
  final private String key;
  /**
   * Copied only by RequestStartWithListener and SyncRequest; Request and
   * SyncRequestWithoutValidation leave the request's own retry setting as it is.
   */
  private int retryCount = -1;

  public Connection()
  {
    this.urls = _urls;
    this.key = _key;
  }
  
  public Connection(URL[] urls)
  {
    this.urls = urls;
    this.key = _key;
  }
  
  public Connection(String key)
  {
    this.urls = _urls;
    this.key = key;
  }
  
  public Connection(URL[] urls, String key)
  {
    this.urls = urls;
    this.key = key;
  }
  
  public void SetRetryCount(int count)
  {
    retryCount = count;
  }

  /**
   * Unlike the other factories, this one neither copies the retry count nor starts the request.
   */
  public Request Request(Request.Data data)
  {
    return new Request(data, this);
  }
  
  public Request RequestStartWithListener(Request.Data data, Request.Listener listener)
  {
    Request request = new Request(data, this);
    request.SetRetryCount(retryCount);
    request.SetListener(listener);
    request.Start();
    return request;
  }
  
  public String SyncRequest(Request.Data data)
  {
    Request request = new Request(data, this);
    request.SetRetryCount(retryCount);
    return request.Sync();
  }
  
  public Pair<String, String> SyncRequestWithoutValidation(Request.Data data)
  {
    Request request = new Request(data, this);
    return request.SyncWithoutValidation();
  }
  
  /**
   * The pair is the body and its claimed hash; the body is returned only if its recomputed hash
   * matches exactly, with case counting, and otherwise null is returned.
   */
  public String Validate(Pair<String, String> result)
  {
    if(GetHash(result.first).compareTo(result.second)!=0)
      return null;
    return result.first;
  }

  public HttpURLConnection BuildUrlConnection(String requestBody, int nth) throws IOException
  {
    // An index outside the array yields null instead of throwing.
    if(nth<0 || nth>=urls.length)
      return null;

    String requestHash = GetHash(requestBody);
    // openConnection does not connect yet; getOutputStream below does, and sends the body, so
    // every header must already be set by then.
    HttpURLConnection urlConnection = (HttpURLConnection) urls[nth].openConnection();
    urlConnection.setDoInput(true);
    urlConnection.setDoOutput(true);
    urlConnection.setRequestMethod("POST");
    urlConnection.setRequestProperty("Content-Type", "application/json");
    urlConnection.setRequestProperty("Content-Hash", requestHash);
    urlConnection.getOutputStream().write(requestBody.getBytes());
    return urlConnection;
  }

  /**
   * Hashes the bytes of key + text with SHA1 and hex-encodes the digest through Utils.AsHex. If
   * the algorithm is unavailable, it returns an empty string.
   */
  public String GetHash(String text)
  {
    MessageDigest digest;
    try
    {
      digest = MessageDigest.getInstance("SHA1");
    }
    catch (NoSuchAlgorithmException nsae)
    {
      return "";
    }
    digest.update((key + text).getBytes());
    return Utils.AsHex(digest.digest());
  }

  public Session OpenSession()
  {
    return new Session(this);
  }

  /**
   * Static, so changing these affects every Connection created afterward through a constructor
   * that omits them.
   */
  static String _key = "";
  static URL[] _urls = new URL[0];
}
