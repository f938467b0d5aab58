/*
 * Fetches group lists from the server and turns them into MainGroupListBean objects. Each method
 * builds a JSON body from the given coordinates (and, for two of them, a user id) and posts it
 * with ZalvirexServerCommu.callJson to a fixed endpoint. It then reads the array at
 * response.result and copies each element's fields into a new bean. Exceptions are printed and
 * swallowed rather than thrown. The returned list holds the beans added before any error, so an
 * empty list can mean no groups, no result key, or a failed call.
 */
package com.zalvirex.app.parsing;

import android.content.Context;

import com.zalvirex.app.communication.ZalvirexServerCommu;
import com.zalvirex.app.models.MainGroupListBean;
import com.zalvirex.app.preferenceutils.ZalvirexPreferenceUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZalvirexParsing {


    /**
     * Posts the coordinates and userId to MyGroupList. Unlike getMainListData, elements without a
     * numeric GroupId are skipped instead of ending the parse.
     */
    public static  ArrayList<MainGroupListBean> getMainListDataWithLogin(Context context,
                                                                                double latitude,
                                                                                double longitude,
                                                                                String userId) {
        // Filled in place and returned as-is on every path, so an error in the middle of the loop
        // leaves the earlier beans in it.
        ArrayList<MainGroupListBean> GroupListData = new ArrayList<MainGroupListBean>();
        JSONObject jsonObject = new JSONObject();
        try {
            // The request key is spelled Lattitude, while results are read with Latitude; the
            // other two methods send the same Lattitude spelling.
            jsonObject.put("Lattitude", latitude);
            jsonObject.put("Longitude", longitude);
            jsonObject.put("user_id", userId);
            // The reply replaces the request object. getJSONObject throws JSONException when there
            // is no response key, and the outer catch turns that into an empty list.
            jsonObject = ZalvirexServerCommu.callJson("https://api.example/RestServiceImpl.svc/MyGroupList", jsonObject);

            final JSONObject responseJsonObject = jsonObject.getJSONObject("response");
            // response
            if (responseJsonObject.has("result")) {
                // A JSONException from any element stops the loop here, while other exceptions,
                // such as a malformed StartTime, reach the outer catch. Either way, the beans
                // added earlier stay in the list.
                try {
                    final JSONArray resultJsonArray = responseJsonObject.getJSONArray("result");
                    for (int i = 0; i < resultJsonArray.length(); i++) {
                        final JSONObject groupJsonObject = resultJsonArray.getJSONObject(i);

                        MainGroupListBean mainGroupBean = new MainGroupListBean();
                        // optInt returns -1 when GroupId is missing or not numeric, so such
                        // elements are skipped; a numeric string such as "7" still gives 7.
                        int groupId = groupJsonObject.optInt("GroupId", -1);
                        if (groupId != -1) {
                            mainGroupBean.setGroupId(groupId);
                            // getString throws JSONException for an absent key, so each field read
                            // with it is required. One missing field ends the loop for all later
                            // elements.
                            mainGroupBean.setGroupName(groupJsonObject.getString("GroupName"));
                            mainGroupBean.setImage(groupJsonObject.getString("Image"));
                            mainGroupBean.setLng(groupJsonObject.getString("Longitude"));
                            mainGroupBean.setLat(groupJsonObject.getString("Latitude"));

                            if (groupJsonObject.getString("StartTime") != null) {
                                int openIndex = groupJsonObject.getString("StartTime").indexOf("(");
                                int closeIndex = groupJsonObject.getString("StartTime").indexOf(")");

                                // Takes the digits between the first "(" and the first ")". For
                                // example, "/Date(1400000000000)/" gives 1400000000000. If there
                                // is no ")", closeIndex is -1 and substring throws. That exception
                                // is not a JSONException, so the outer catch handles it.
                                mainGroupBean.setTimeStamp(Long.valueOf(groupJsonObject.getString("StartTime").substring(openIndex + 1, closeIndex)));
                            }

                            mainGroupBean.setHours(groupJsonObject.getString("Hours"));
                            mainGroupBean.setUserId(groupJsonObject.getString("UserId"));
                            // getBoolean accepts a JSON boolean or the strings true and false;
                            // anything else throws.
                            mainGroupBean.setIsPrivate(groupJsonObject.getBoolean("Private"));
                            mainGroupBean.setQuestion(groupJsonObject.getString("Question"));
                            mainGroupBean.setAnswer(groupJsonObject.getString("Answer"));
                            // Message and member counts are kept as the strings received.
                            mainGroupBean.setNumberOfMessages(groupJsonObject.getString("Messages"));
                            mainGroupBean.setNumberOfMembers(groupJsonObject.getString("Users"));
                            GroupListData.add(mainGroupBean);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return GroupListData;
    }

    /**
     * Posts only the coordinates to GroupList, with no user id; the reply is read from the same
     * response.result layout.
     */
    public static ArrayList<MainGroupListBean> getMainListData(Context context, double latitude, double longitude) {
        ArrayList<MainGroupListBean> GroupListData = new ArrayList<MainGroupListBean>();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Lattitude", latitude);
            jsonObject.put("Longitude", longitude);
            jsonObject = ZalvirexServerCommu.callJson("https://api.example/RestServiceImpl.svc/GroupList", jsonObject);
            final JSONObject responseJsonObject = jsonObject.getJSONObject("response");
            if (responseJsonObject.has("result")) {
                try {
                    final JSONArray resultJsonArray = responseJsonObject.getJSONArray("result");
                    for (int i = 0; i < resultJsonArray.length(); i++) {
                        final JSONObject jsonObjectData = resultJsonArray.getJSONObject(i);
                        MainGroupListBean mainGroupBean = new MainGroupListBean();

                        // getInt throws when GroupId is missing or not numeric, so here a bad
                        // element ends the loop instead of being skipped.
                        mainGroupBean.setGroupId(jsonObjectData.getInt("GroupId"));
                        mainGroupBean.setGroupName(jsonObjectData.getString("GroupName"));
                        mainGroupBean.setImage(jsonObjectData.getString("Image"));
                        mainGroupBean.setLng(jsonObjectData.getString("Longitude"));
                        mainGroupBean.setLat(jsonObjectData.getString("Latitude"));
                        if(jsonObjectData.getString("StartTime") != null){
                            int openIndex = jsonObjectData.getString("StartTime").indexOf("(");
                            int closeIndex = jsonObjectData.getString("StartTime").indexOf(")");

                            // Same extraction as the logged-in list. With no "(", openIndex is -1
                            // and the substring starts at 0: "123)" gives 123, but "x)" makes
                            // Long.valueOf throw NumberFormatException, which the outer catch
                            // handles.
                            mainGroupBean.setTimeStamp(Long.valueOf(jsonObjectData.getString("StartTime").substring(openIndex + 1, closeIndex)));
                        }
                        mainGroupBean.setHours(jsonObjectData.getString("Hours"));
                        mainGroupBean.setUserId(jsonObjectData.getString("UserId"));
                        mainGroupBean.setIsPrivate(jsonObjectData.getBoolean("Private"));
                        mainGroupBean.setQuestion(jsonObjectData.getString("Question"));
                        mainGroupBean.setAnswer(jsonObjectData.getString("Answer"));
                        mainGroupBean.setNumberOfMessages(jsonObjectData.getString("Messages"));
                        mainGroupBean.setNumberOfMembers(jsonObjectData.getString("Users"));
                        GroupListData.add(mainGroupBean);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return GroupListData;
    }

    /**
     * Posts to GroupsUnjoined and reads GroupId, UserId and Private more leniently than the other
     * two methods.
     */
    public static ArrayList<MainGroupListBean> getExistingGroupsListData(Context context, double latitude, double longitude, String userId) {
        ArrayList<MainGroupListBean> ExistingGroupListData = new ArrayList<MainGroupListBean>();
        try {
            JSONObject jsonObject = new JSONObject();
            // The user id sent here comes from saved preferences, which return an empty string
            // when none is stored.
            jsonObject.put("user_id", ZalvirexPreferenceUtils.getUserId(context));
            jsonObject.put("Lattitude", latitude);
            jsonObject.put("Longitude", longitude);
            jsonObject = ZalvirexServerCommu.callJson("https://api.example/RestServiceImpl.svc/GroupsUnjoined", jsonObject);
            final JSONObject responseJsonObject = jsonObject.getJSONObject("response");
            if (responseJsonObject.has("result")) {
                try {
                    final JSONArray resultJsonArray = responseJsonObject.getJSONArray("result");
                    for (int i = 0; i < resultJsonArray.length(); i++) {
                        final JSONObject groupJsonObject = resultJsonArray.getJSONObject(i);

                        MainGroupListBean mainGroupBean = new MainGroupListBean();

                        // optInt defaults to 0, so an element with a missing or non-numeric
                        // GroupId is still added, with id 0.
                        mainGroupBean.setGroupId(groupJsonObject.optInt("GroupId"));
                        if (groupJsonObject.getString("GroupName") != null)
                            mainGroupBean.setGroupName(groupJsonObject.getString("GroupName"));
                        if (groupJsonObject.getString("Image") != null)
                            mainGroupBean.setImage(groupJsonObject.getString("Image"));
                        if (groupJsonObject.getString("Longitude") != null)
                            mainGroupBean.setLng(groupJsonObject.getString("Longitude"));
                        if (groupJsonObject.getString("Latitude") != null)
                            mainGroupBean.setLat(groupJsonObject.getString("Latitude"));

                        if (groupJsonObject.getString("StartTime") != null) {
                            int openIndex = groupJsonObject.getString("StartTime").indexOf("(");
                            int closeIndex = groupJsonObject.getString("StartTime").indexOf(")");

                            // Same "(...)" extraction as above; a StartTime lacking ")" throws
                            // from substring and ends the whole parse through the outer catch.
                            mainGroupBean.setTimeStamp(Long.valueOf(groupJsonObject.getString("StartTime").substring(openIndex + 1, closeIndex)));
                        }
                        if (groupJsonObject.getString("Hours") != null)
                            mainGroupBean.setHours(groupJsonObject.getString("Hours"));
                        // optString gives an empty string for a missing UserId, and optBoolean
                        // gives false for a missing or non-boolean Private, so these two reads
                        // never end the loop.
                        mainGroupBean.setUserId(groupJsonObject.optString("UserId"));
                        mainGroupBean.setIsPrivate(groupJsonObject.optBoolean("Private"));
                        if (groupJsonObject.getString("Question") != null)
                            mainGroupBean.setQuestion(groupJsonObject.getString("Question"));
                        if (groupJsonObject.getString("Answer") != null)
                            mainGroupBean.setAnswer(groupJsonObject.getString("Answer"));
                        if (groupJsonObject.getString("Messages") != null)
                            mainGroupBean.setNumberOfMessages(groupJsonObject.getString("Messages"));
                        if (groupJsonObject.getString("Users") != null)
                            mainGroupBean.setNumberOfMembers(groupJsonObject.getString("Users"));
                        // Every element that gets this far is added, including those with id 0.
                        ExistingGroupListData.add(mainGroupBean);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ExistingGroupListData;
    }




}
