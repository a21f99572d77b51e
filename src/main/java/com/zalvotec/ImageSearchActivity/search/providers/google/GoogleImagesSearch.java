/*
 * Fetches one page of the same image search synchronously on the calling thread and returns the
 * valid results as a list, instead of using a background task and callbacks. The static search
 * builds an instance with the device identifier and image type and reads from offset 0; network
 * and JSON failures reach the caller as exceptions.
 */
package com.zalvotec.ImageSearchActivity.search.providers.google;

import android.app.Activity;

import com.zalvotec.ImageSearchActivity.search.providers.PagedImageSearchHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleImagesSearch extends GoogleImagesPagedSearch {
  String imgtype = null;

  public GoogleImagesSearch(String q, String device_uuid) {
    super(q, device_uuid);
  }

  public static ArrayList<GoogleImageResult> search(Activity context, String q, String imgType)
      throws MalformedURLException,
      JSONException, IOException {
    GoogleImagesSearch s = new GoogleImagesSearch(q, PagedImageSearchHelper._getDeviceUuid(context));
    s.setImageType(imgType);
    return s.search();
  }

  public void setImageType(String imgType) {
    this.imgtype = imgType;
  }

  public ArrayList<GoogleImageResult> search() throws
      MalformedURLException, JSONException, IOException {
    return search(0);
  }

  public ArrayList<GoogleImageResult> search(int impliedSkipResults) throws MalformedURLException,
      JSONException,
      IOException {
    ArrayList<GoogleImageResult> resultList = new ArrayList<GoogleImageResult>();

    // A null type writes nothing, so an imgtype set by an earlier call on the same instance stays
    // in the map.
    if(imgtype != null) {
      _setParam("imgtype", imgtype);
    }
    _setParam(PARAM_OFFSET, impliedSkipResults);

    _setParam("userip", InetAddress.getLocalHost().getHostAddress());
    _setParam("header:Referer", InetAddress.getLocalHost().getHostAddress());

    JSONObject j = new JSONObject(fetch(URL_BASE));

    int responseStatus = j.getInt("responseStatus");
    if(responseStatus == 200) {
      JSONArray results = j.getJSONObject("responseData").getJSONArray("results");

      for(int i = 0; i < results.length(); i++) {
        JSONObject r = results.getJSONObject(i);
        GoogleImageResult result = new GoogleImageResult(r);
        if(isValidResult(result))
          resultList.add(result);
      }
    }
    // A status other than 200 returns the list empty, without an exception.
    return resultList;
  }

}
