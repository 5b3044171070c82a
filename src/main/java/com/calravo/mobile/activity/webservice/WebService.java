/*
 * Wraps each backend call in its own AsyncTask: doInBackground sends the request on a worker
 * thread through the task's own BaseWebService, and onPostExecute parses the reply on the UI
 * thread with Gson or org.json. Every task reads the SettingsInfo snapshot from the shared
 * preferences file in its constructor and puts getApiType() in front of each endpoint path. Most
 * tasks report to the activity or fragment given to their constructor; the logout and
 * number-release tasks report nothing. The three balance tasks share one serialized
 * BalanceTransInfo list in preferences, which getBalancesAll writes and the two by-id tasks merge
 * into. postLoginInfo also depends on the static XOR keys being set before it runs.
 */
package com.calravo.mobile.activity.webservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.forgotpassword.ForgotPasswordActivity;
import com.calravo.mobile.activity.fragments.InAppPurchasingFragment;
import com.calravo.mobile.activity.fragments.settings.SettingsFragment;
import com.calravo.mobile.activity.helper.BalanceTransInfo;
import com.calravo.mobile.activity.helper.DIDCitiesInfo;
import com.calravo.mobile.activity.helper.SettingsInfo;
import com.calravo.mobile.activity.helper.TopupPurchase;
import com.calravo.mobile.activity.helper.VoipUserInfo;
import com.calravo.mobile.activity.login.CreateAccountActivity;
import com.calravo.mobile.activity.login.LoginActivity;
import com.calravo.mobile.activity.login.SelectDIDFragment;
import com.calravo.mobile.activity.util.GsonWrapper;
import com.calravo.mobile.activity.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tasks are static nested classes, so each one can be built and executed on its own. An
 * AsyncTask instance can be executed only once, so create a new task for every request.
 */
public class WebService
{
    /**
     * These keys are read by postLoginInfo while it rewrites each SIP username and password. They
     * are static and shared by every login task, so they must hold their values before such a task
     * reaches its conversion loop.
     */
    public static String keyForUsername = "";
    public static String keyForPassword = "";

    /**
     * Fetches every balance of one customer, whose id is the first execute argument, and replaces
     * the stored balance list in preferences with the reply.
     */
    public static class getBalancesAll extends AsyncTask<String, Void, String>
    {
        private BaseWebService baseWeb = new BaseWebService();
        private MainActivity activity;
        /**
         * This preferences file is shared by all tasks here. It holds the SettingsInfo snapshot
         * and the serialized balance list that the other balance tasks read back.
         */
        private SharedPreferences prefs;
        private String token;

        private SettingsInfo settingsInfo;

        /**
         * The MainActivity supplies the preferences, so this task can only be built from an
         * activity. The token is kept and passed to getRequest in doInBackground.
         */
        public getBalancesAll(MainActivity act, String tok)
        {
            activity = act;
            prefs = activity.getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
            token = tok;
            // Loaded once at construction, so the API prefix used later is whatever was saved
            // before the task was created; changes made afterwards are not seen by this task.
            settingsInfo = GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, prefs);
        }

        @Override
        protected String doInBackground(String... arg0)
        {
            String result = null;
            // Builds customers/{id}/balances under the API prefix and sends the token with the
            // GET. A null stream leaves result null, which onPostExecute reports as a generic
            // error.
            InputStream is = baseWeb.getRequest(settingsInfo.getApiType() + "customers/" + arg0[0] + "/balances", token);

            if (is != null)
            {
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                StringBuilder total = new StringBuilder();
                String line;
                try
                {
                    // readLine strips line terminators, so the body is joined into one line, and
                    // JSON parsing does not depend on those breaks. result is only set after the
                    // loop finishes, so an IOException midway returns null rather than a partial
                    // body.
                    while ((line = r.readLine()) != null)
                    {
                        total.append(line);
                    }

                    result = total.toString();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            return result;
        }

        /**
         * Runs on the UI thread. The body is first parsed as a JSON array of balances. If Gson
         * rejects it, the body is parsed again as a single BaseResponse, so a server error object
         * can pass its returnCode and errorMessage to the activity.
         */
        protected void onPostExecute(String results)
        {
            if (results != null)
            {
                Gson gson = new Gson();
                try
                {
                    // The anonymous TypeToken subclass keeps the List<BalanceTransInfo> element
                    // type at runtime. Gson needs that type to build typed elements instead of
                    // generic maps.
                    Type collectionType = new TypeToken<List<BalanceTransInfo>>()
                    {
                    }.getType();

                    List<BalanceTransInfo> balTransList = gson.fromJson(results, collectionType);

                    if (balTransList != null)
                    {
                        // Clears the isBalancesUpdated flag and then overwrites the whole stored
                        // list with the parsed reply, so each entry keeps only what this reply
                        // contains. The by-id tasks below read this list back.
                        prefs.edit().putBoolean("isBalancesUpdated", false).apply();
                        GsonWrapper.saveArrayObjectToPrefs(BalanceTransInfo.class, balTransList, prefs);
                        BalanceTransInfo.printValues(balTransList);
                        activity.balanceTransAllSuccess();
                    } else
                    {
                        activity.balanceTransError("getBalancesTransactionsAll - balanceResponse is null");
                    }
                } catch (JsonSyntaxException e)
                {
                    try
                    {
                        // Example: a reply that is a JSON object rather than an array makes the
                        // list parse throw. If that object maps to a BaseResponse whose returnCode
                        // is 5 and errorMessage is "x", the activity receives "5 x".
                        BaseResponse balanceResponse = gson.fromJson(results, BaseResponse.class);

                        if (balanceResponse != null)
                        {
                            activity.balanceTransError(balanceResponse.returnCode + " " + balanceResponse.errorMessage);
                        } else
                        {
                            activity.balanceTransError("getBalancesTransactionsAll - balanceResponse is null");
                        }
                    } catch (JsonSyntaxException ex)
                    {
                        ex.printStackTrace();
                        activity.balanceTransError("getBalancesTransactionsAll - JsonSyntaxException");
                    }
                }
            } else
            {
                activity.balanceTransError("Error on getBalancesTransactionsAll");
            }
        }
    }

    /**
     * Fetches the transactions of one balance, attaches them to the matching entry of the stored
     * balance list and marks that entry as updated.
     */
    public static class getBalancesTransactionsById extends AsyncTask<BalanceTransInfo, Void, String>
    {
        private BaseWebService baseWeb = new BaseWebService();
        private MainActivity activity;
        private SharedPreferences prefs;
        private String token;
        /**
         * Set in doInBackground so onPostExecute knows which stored entry to update. AsyncTask
         * makes values written in doInBackground visible to onPostExecute.
         */
        private BalanceTransInfo balanceInfo;

        private SettingsInfo settingsInfo;

        public getBalancesTransactionsById(MainActivity act, String tok)
        {
            activity = act;
            prefs = activity.getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
            token = tok;
            settingsInfo = GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, prefs);
        }

        @Override
        protected String doInBackground(BalanceTransInfo... arg0)
        {
            String result = null;
            // Only the first argument is used. It must carry both customerId and
            // balanceTemplateId, which form
            // customers/{customerId}/balances/{balanceTemplateId}/transactions.
            this.balanceInfo = arg0[0];
            InputStream is =
                    baseWeb.getRequest(settingsInfo.getApiType() + "customers/" + arg0[0].customerId + "/balances/" + arg0[0].balanceTemplateId + "/transactions", token);

            if (is != null)
            {
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                StringBuilder total = new StringBuilder();
                String line;
                try
                {
                    while ((line = r.readLine()) != null)
                    {
                        total.append(line);
                    }

                    result = total.toString();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            return result;
        }

        /**
         * The reply is merged into the stored balance list rather than stored on its own. When no
         * stored list is returned, the parsed transactions are discarded and the activity gets the
         * "transaction is null" error.
         */
        protected void onPostExecute(String results)
        {
            if (results != null)
            {
                Gson gson = new Gson();
                try
                {
                    Type collectionType = new TypeToken<List<BalanceTransInfo.Transactions>>()
                    {
                    }.getType();

                    List<BalanceTransInfo.Transactions> balTransList = gson.fromJson(results, collectionType);

                    if (balTransList != null)
                    {
                        Type balTranType = new TypeToken<List<BalanceTransInfo>>()
                        {
                        }.getType();

                        List<BalanceTransInfo> storedBalances = (List<BalanceTransInfo>) GsonWrapper.retrieveArrayObjectFromPrefs(BalanceTransInfo.class, balTranType, prefs);

                        if (storedBalances != null)
                        {
                            // Entries are matched by balanceTemplateId only. The first match gets
                            // the transactions, the list is saved and the activity is called. If
                            // no entry matches, nothing is saved and no callback is made.
                            for (BalanceTransInfo tempInfo : storedBalances)
                            {
                                if (tempInfo.balanceTemplateId == balanceInfo.balanceTemplateId)
                                {
                                    tempInfo.isTransactionsUpdated = true;
                                    // Converts the parsed list to the array type the entry field
                                    // uses. Sizing the array to the list lets toArray fill it
                                    // directly.
                                    tempInfo.transactions = balTransList.toArray(new BalanceTransInfo.Transactions[balTransList.size()]);

                                    // tempInfo is an element of storedBalances, so changing it and
                                    // then saving the list persists the change.
                                    GsonWrapper.saveArrayObjectToPrefs(BalanceTransInfo.class, storedBalances, prefs);
                                    activity.balanceTransByIdSuccess(tempInfo);
                                    break;
                                }
                            }
                        } else
                        {
                            activity.balanceTransError("transaction is null");
                        }
                    } else
                    {
                        activity.balanceTransError("getBalancesTransactionsById - balanceResponse is null");
                    }
                } catch (JsonSyntaxException e)
                {
                    try
                    {
                        BaseResponse balanceResponse = gson.fromJson(results, BaseResponse.class);

                        if (balanceResponse != null)
                        {
                            activity.balanceTransError(balanceResponse.returnCode + " " + balanceResponse.errorMessage);
                        } else
                        {
                            activity.balanceTransError("getBalancesTransactionsById - balanceResponse is null");
                        }
                    } catch (JsonSyntaxException ex)
                    {
                        ex.printStackTrace();
                        activity.balanceTransError("getBalancesTransactionsById - JsonSyntaxException");
                    }
                }
            } else
            {
                activity.balanceTransError("Error on getBalancesTransactionsById");
            }
        }
    }

    /**
     * Refreshes one balance from the server and puts the new object into the stored list in place
     * of the matching entry.
     */
    public static class getBalancesById extends AsyncTask<BalanceTransInfo, Void, String>
    {
        private BaseWebService baseWeb = new BaseWebService();
        private MainActivity activity;
        private SharedPreferences prefs;
        private String token;
        private BalanceTransInfo balanceInfo;

        private SettingsInfo settingsInfo;

        public getBalancesById(MainActivity act, String tok)
        {
            activity = act;
            prefs = activity.getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
            token = tok;
            settingsInfo = GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, prefs);
        }

        @Override
        protected String doInBackground(BalanceTransInfo... arg0)
        {
            String result = null;
            this.balanceInfo = arg0[0];
            InputStream is =
                    baseWeb.getRequest(settingsInfo.getApiType() + "customers/" + arg0[0].customerId + "/balances/" + arg0[0].balanceTemplateId, token);

            if (is != null)
            {
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                StringBuilder total = new StringBuilder();
                String line;
                try
                {
                    while ((line = r.readLine()) != null)
                    {
                        total.append(line);
                    }

                    result = total.toString();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            return result;
        }

        protected void onPostExecute(String results)
        {
            if (results != null)
            {
                Gson gson = new Gson();
                try
                {
                    // Parses a single balance object. A JSON array here would throw and go on to
                    // the BaseResponse branch.
                    BalanceTransInfo balTrans = gson.fromJson(results, BalanceTransInfo.class);

                    if (balTrans != null)
                    {
                        Type balTranType = new TypeToken<List<BalanceTransInfo>>()
                        {
                        }.getType();

                        List<BalanceTransInfo> storedBalances = (List<BalanceTransInfo>) GsonWrapper.retrieveArrayObjectFromPrefs(BalanceTransInfo.class, balTranType, prefs);

                        if (storedBalances != null)
                        {
                            for (BalanceTransInfo tempInfo : storedBalances)
                            {
                                if (tempInfo.balanceTemplateId == balanceInfo.balanceTemplateId)
                                {
                                    // The fresh object replaces the stored one completely.
                                    // Example: if the stored entry holds 12 transactions fetched
                                    // earlier, balTrans takes those 12. If the entry holds none or
                                    // an empty array, balTrans keeps whatever the reply carried.
                                    if (tempInfo.transactions != null && tempInfo.transactions.length > 0)
                                    {
                                        // Keep the transactions already stored for this balance
                                        balTrans.transactions = tempInfo.transactions;
                                    }

                                    // indexOf finds the position of tempInfo through equals. set
                                    // is not a structural change, so the for-each iterator stays
                                    // valid, and the break ends the loop right after anyway.
                                    storedBalances.set(storedBalances.indexOf(tempInfo), balTrans);
                                    // Reassigning the loop variable only changes what is passed to
                                    // the callback below; the list already holds balTrans.
                                    tempInfo = balTrans;

                                    GsonWrapper.saveArrayObjectToPrefs(BalanceTransInfo.class, storedBalances, prefs);
                                    activity.balanceByIdSuccess(tempInfo);
                                    break;
                                }
                            }
                        } else
                        {
                            activity.balanceTransError("transaction is null");
                        }
                    } else
                    {
                        activity.balanceTransError("getBalancesTransactionsById - balanceResponse is null");
                    }
                } catch (JsonSyntaxException e)
                {
                    try
                    {
                        BaseResponse balanceResponse = gson.fromJson(results, BaseResponse.class);

                        if (balanceResponse != null)
                        {
                            activity.balanceTransError(balanceResponse.returnCode + " " + balanceResponse.errorMessage);
                        } else
                        {
                            activity.balanceTransError("getBalancesTransactionsById - balanceResponse is null");
                        }
                    } catch (JsonSyntaxException ex)
                    {
                        ex.printStackTrace();
                        activity.balanceTransError("getBalancesTransactionsById - JsonSyntaxException");
                    }
                }
            } else
            {
                activity.balanceTransError("Error on getBalancesTransactionsById");
            }
        }
    }

    /**
     * Loads the product list for Android purchases and passes the raw JSON array to the fragment.
     * Unlike the other GET tasks, this one receives the token as the first execute argument
     * instead of through the constructor.
     */
    public static class getSKUs extends AsyncTask<String, Void, String>
    {
        private InAppPurchasingFragment activity;
        BaseWebService baseWeb = new BaseWebService();
        private SettingsInfo settingsInfo;

        public getSKUs(InAppPurchasingFragment act)
        {
            activity = act;
            // The fragment must be attached when the task is constructed, because getActivity()
            // supplies the preferences and returns null for a detached fragment.
            SharedPreferences prefs = activity.getActivity().getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
            settingsInfo = (SettingsInfo) GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, prefs);
        }

        @Override
        protected String doInBackground(String... params)
        {
            String result = null;

            InputStream is = baseWeb.getRequest(settingsInfo.getApiType() + "products?deviceOS=android", params[0]);

            if (is != null)
            {
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                StringBuilder total = new StringBuilder();
                String line;
                try
                {
                    while ((line = r.readLine()) != null)
                    {
                        total.append(line);
                    }
                    result = total.toString();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            return result;
        }

        /**
         * Every failure is reported as updateSKUList(null), whether there is no body or the body
         * is not a JSON array, so the fragment has a single failure value to handle.
         */
        protected void onPostExecute(String results)
        {
            if (results != null)
            {
                try
                {
                    // The whole body must be a JSON array; an object reply throws JSONException
                    // and goes to the null callback.
                    JSONArray obj = new JSONArray(results);

                    activity.updateSKUList(obj);
                } catch (JSONException e)
                {
                    System.out.println("Error on getSKUs " + e.getLocalizedMessage());
                    activity.updateSKUList(null);
                }
            } else
            {
                System.out.println("Error on getSKUs");

                activity.updateSKUList(null);
            }
        }
    }

    /**
     * Reports a completed top-up purchase to the server, then passes the payment reference it
     * returns back to the activity together with the original purchase.
     */
    public static class postTopupBalance extends AsyncTask<JSONObject, Void, InputStream>
    {
        BaseWebService baseWeb = new BaseWebService();
        MainActivity activity;

        String token;
        String customerId;
        TopupPurchase purchase;

        private SettingsInfo settingsInfo;
        private SharedPreferences prefs;

        public postTopupBalance(MainActivity act, String customer_id, String tok, TopupPurchase purchaseToGo)
        {
            activity = act;

            customerId = customer_id;
            token = tok;

            purchase = purchaseToGo;

            prefs = activity.getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
            settingsInfo = (SettingsInfo) GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, prefs);
        }

        @Override
        protected InputStream doInBackground(JSONObject... arg0)
        {
            // POSTs the given JSON body to customers/{customerId}/transactions/topup/android. The
            // stream is returned unread and parsed in onPostExecute.
            InputStream result = baseWeb.postRequest(settingsInfo.getApiType() + "customers/" + customerId + "/transactions/topup/android", arg0[0], token);

            return result;
        }

        /**
         * Success requires a paymentreferenceid key. getString throws JSONException when the key
         * is missing, which moves control to the error branch, where the same parsed object is
         * read for returnCode and errorMessage instead.
         */
        protected void onPostExecute(InputStream result)
        {
            if (result != null)
            {
                // Declared outside the try so the JSONException handler can tell two cases apart:
                // a body that parsed but had no reference (obj set) and a body that was not JSON
                // at all (obj still null).
                JSONObject obj = null;
                try
                {
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(result));
                    StringBuilder responseStrBuilder = new StringBuilder();

                    String inputStr;
                    while ((inputStr = streamReader.readLine()) != null)
                    {
                        responseStrBuilder.append(inputStr);
                    }

                    obj = new JSONObject(responseStrBuilder.toString());

                    String paymentReferenceId = obj.getString("paymentreferenceid");

                    if (paymentReferenceId != null)
                    {
                        activity.getTopBalanceResponse(purchase, paymentReferenceId);
                    }
                } catch (JSONException e)
                {
                    try
                    {
                        if (obj != null)
                        {
                            // Both keys must be present here. If either is missing, the inner
                            // JSONException handler reports code 3 with the exception text.
                            int returnCode = obj.getInt("returnCode");
                            String errorMessage = obj.getString("errorMessage");
                            activity.getTopBalanceResponse(returnCode, errorMessage, purchase);
                        } else
                        {
                            // Code 3 is the local failure value these tasks pass when there is no
                            // server code. It is also used below for IO errors and a missing
                            // stream.
                            activity.getTopBalanceResponse(3, "postTopupBalance - balanceResponse is null", purchase);
                        }
                    } catch (com.google.gson.JsonSyntaxException ex)
                    {
                        activity.getTopBalanceResponse(3, "postTopupBalance - JsonSyntaxException " + ex.getLocalizedMessage(), purchase);
                    } catch (JSONException ex)
                    {
                        activity.getTopBalanceResponse(3, "postTopupBalance - JsonException " + ex.getLocalizedMessage(), purchase);
                    }
                } catch (IOException ex)
                {
                    activity.getTopBalanceResponse(3, "postTopupBalance - IOException " + ex.getLocalizedMessage(), purchase);
                }
            } else
            {
                activity.getTopBalanceResponse(3, "postTopupBalance - result is null", purchase);
            }
        }
    }

    /**
     * Asks the server whether the customer, whose id is the first execute argument, may top up,
     * and passes the fragment a Boolean that starts as false.
     */
    public static class getCanTopup extends AsyncTask<String, Void, Boolean>
    {
        InAppPurchasingFragment activity;
        BaseWebService baseWeb = new BaseWebService();
        private String token;
        private SettingsInfo settingsInfo;
        private SharedPreferences prefs;

        public getCanTopup(InAppPurchasingFragment act, String tok)
        {
            activity = act;
            token = tok;
            prefs = act.getActivity().getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
            settingsInfo = (SettingsInfo) GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, prefs);
        }

        @Override
        protected Boolean doInBackground(String... arg0)
        {
            Boolean canTopup = false;
            System.out.println(settingsInfo.getApiType() + "customers/" + arg0[0] + "/transactions/canTopup");

            InputStream result = baseWeb.getRequest(settingsInfo.getApiType() + "customers/" + arg0[0] + "/transactions/canTopup", token);

            if (result != null)
            {
                try
                {
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(result));
                    StringBuilder responseStrBuilder = new StringBuilder();

                    String inputStr;
                    while ((inputStr = streamReader.readLine()) != null)
                    {
                        responseStrBuilder.append(inputStr);
                    }

                    JSONObject obj = new JSONObject(responseStrBuilder.toString());

                    String canTopupNum = obj.getString("canTopup");

                    // Boolean.valueOf(String) is true only for "true" in any letter case. Example:
                    // a canTopup value of "TRUE" gives true, while "1" or "yes" gives false.
                    canTopup = Boolean.valueOf(canTopupNum);
                } catch (com.google.gson.JsonSyntaxException | IOException | JSONException e)
                {
                    // A failed read or a reply without canTopup keeps the default false, so errors
                    // look like a refusal to the fragment.
                    e.printStackTrace();
                }
            } else
            {
                System.out.println("Error on postTopupBalance");
            }

            return canTopup;
        }

        protected void onPostExecute(Boolean result)
        {
            activity.getCanTopupResponse(result);
        }
    }

    /**
     * Lists the numbers available in one city. The three execute arguments are the country,
     * province and city path segments, in that order; fewer than three fails when the URL is
     * built.
     */
    public static class getNumbersList extends AsyncTask<String, Void, String>
    {
        private SelectDIDFragment fragment;
        BaseWebService baseWeb = new BaseWebService();
        private SettingsInfo settingsInfo;
        private SharedPreferences prefs;

        public getNumbersList(SelectDIDFragment act)
        {
            fragment = act;
            prefs = act.getActivity().getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
            settingsInfo = GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, prefs);
        }

        @Override
        protected String doInBackground(String... arg0)
        {
            String result = null;

            // Uses the getRequest overload without a token, as getCitiesInfo does.
            InputStream is = baseWeb.getRequest(settingsInfo.getApiType() + "countries/" + arg0[0] + "/provinces/" + arg0[1] + "/cities/" + arg0[2] + "/dids");

            if (is != null)
            {
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                StringBuilder total = new StringBuilder();
                String line;
                try
                {
                    while ((line = r.readLine()) != null)
                    {
                        total.append(line);
                    }

                    result = total.toString();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            return result;
        }

        /**
         * setLists receives 2 with the JSON array of numbers, or 3 with an empty string on
         * failure. getCitiesInfo uses 1 for its city list with the same failure value.
         */
        protected void onPostExecute(String results)
        {
            if (results != null)
            {
                try
                {
                    // new JSONArray throws for a body that is not an array, which sends control to
                    // the failure call.
                    fragment.setLists(2, new JSONArray(results));

                } catch (JSONException e)
                {
                    e.printStackTrace();
                    fragment.setLists(3, "");
                }
            } else
            {

                fragment.setLists(3, "");
            }
        }
    }

    /**
     * Creates an account from the given JSON body and passes the server's returnCode and
     * errorMessage to the activity.
     */
    public static class postCreateAccount extends AsyncTask<JSONObject, Void, Integer>
    {
        BaseWebService baseWeb = new BaseWebService();
        private BaseResponse accountResponse;
        CreateAccountActivity activity;
        private SettingsInfo settingsInfo;
        private SharedPreferences prefs;

        public postCreateAccount(CreateAccountActivity act)
        {
            activity = act;
            prefs = act.getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
            settingsInfo = GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, prefs);
        }

        @Override
        protected Integer doInBackground(JSONObject... arg0)
        {
            // This is a local status, not the server's: it stays 3 until the body parses into a
            // non-null BaseResponse, then becomes 1. The server's own code is kept in
            // accountResponse and read in onPostExecute.
            int returnCode = 3;
            InputStream result = baseWeb.postRequest(settingsInfo.getApiType() + "accounts/create", arg0[0]);

            if (result != null)
            {
                try
                {
                    accountResponse = (BaseResponse) GsonWrapper.retrieveObjectFromInputStream(BaseResponse.class, result);

                    if (accountResponse != null)
                    {
                        returnCode = 1;
                    }
                } catch (com.google.gson.JsonSyntaxException e)
                {
                    e.printStackTrace();
                }
            }

            return returnCode;
        }

        /**
         * A result of 1 guarantees that accountResponse was set in doInBackground, so its fields
         * can be read here. Example: the server replies with returnCode 2 and a message,
         * doInBackground returns 1, and getCreateAccInfo(2, message) is called.
         */
        protected void onPostExecute(Integer result)
        {
            if (result == 1)
            {
                activity.getCreateAccInfo(accountResponse.returnCode, accountResponse.errorMessage);
            } else
            {
                activity.getCreateAccInfo(3, "");
            }
        }
    }

    /**
     * Asks the server to send a captcha. It uses the same local 1/3 status scheme as
     * postCreateAccount and passes the server's code and message to getSendCaptcha.
     */
    public static class postSendCaptcha extends AsyncTask<JSONObject, Void, Integer>
    {
        BaseWebService baseWeb = new BaseWebService();
        private BaseResponse captchaResponse;
        CreateAccountActivity activity;
        private SettingsInfo settingsInfo;
        private SharedPreferences prefs;

        public postSendCaptcha(CreateAccountActivity act)
        {
            activity = act;

            prefs = act.getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
            settingsInfo = GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, prefs);
        }

        @Override
        protected Integer doInBackground(JSONObject... arg0)
        {
            int returnCode = 3;

            InputStream result = baseWeb.postRequest(settingsInfo.getApiType() + "captcha/send", arg0[0]);

            if (result != null)
            {
                try
                {
                    captchaResponse = (BaseResponse) GsonWrapper.retrieveObjectFromInputStream(BaseResponse.class, result);

                    if (captchaResponse != null)
                    {
                        returnCode = 1;
                    }
                } catch (com.google.gson.JsonSyntaxException e)
                {
                    e.printStackTrace();
                }
            }

            return returnCode;
        }

        /**
         * captchaResponse is non-null only when result is 1, so the field reads in this branch
         * depend on that check.
         */
        protected void onPostExecute(Integer result)
        {
            if (result == 1)
            {
                activity.getSendCaptcha(captchaResponse.returnCode, captchaResponse.errorMessage);
            } else
            {
                activity.getSendCaptcha(3, "");
            }
        }
    }

    /**
     * Submits the signup body to accounts/signup. The flow mirrors postCreateAccount and ends in
     * getSignupAccount with the server's code and message, or 3 and an empty string.
     */
    public static class postSignupAccount extends AsyncTask<JSONObject, Void, Integer>
    {
        BaseWebService baseWeb = new BaseWebService();
        private BaseResponse signupResponse;
        CreateAccountActivity activity;
        private SettingsInfo settingsInfo;
        private SharedPreferences prefs;

        public postSignupAccount(CreateAccountActivity act)
        {
            activity = act;

            prefs = act.getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
            settingsInfo = GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, prefs);
        }

        @Override
        protected Integer doInBackground(JSONObject... arg0)
        {
            int returnCode = 3;

            InputStream result = baseWeb.postRequest(settingsInfo.getApiType() + "accounts/signup", arg0[0]);

            if (result != null)
            {
                try
                {
                    signupResponse = (BaseResponse) GsonWrapper.retrieveObjectFromInputStream(BaseResponse.class, result);

                    if (signupResponse != null)
                    {
                        returnCode = 1;
                    }
                } catch (com.google.gson.JsonSyntaxException e)
                {
                    e.printStackTrace();
                }
            }

            return returnCode;
        }

        protected void onPostExecute(Integer result)
        {
            if (result == 1)
            {
                activity.getSignupAccount(signupResponse.returnCode, signupResponse.errorMessage);
            } else
            {
                activity.getSignupAccount(3, "");
            }
        }
    }

    /**
     * Logs in, rewrites the SIP credentials of each returned user, stores the resulting
     * VoipUserInfo in preferences and reports the server's code and message to the LoginActivity.
     */
    public static class postLoginInfo extends AsyncTask<JSONObject, Void, Integer>
    {
        BaseWebService baseWeb = new BaseWebService();
        private VoipUserInfo voipResponse;
        /**
         * Taken from the request body so they can be copied into voip.oneBill of the response
         * before it is saved.
         */
        private String username = "";
        private String password = "";
        private LoginActivity activity;
        private SettingsInfo settingsInfo;
        private SharedPreferences prefs;

        public postLoginInfo(LoginActivity act)
        {
            activity = act;

            prefs = act.getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
            settingsInfo = GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, prefs);
        }

        @Override
        protected Integer doInBackground(JSONObject... arg0)
        {
            int returnCode = 3;

            try
            {
                // Both keys must be in the body. If either is missing, the task returns before any
                // request is sent.
                username = arg0[0].getString("username");
                password = arg0[0].getString("password");
            } catch (JSONException e1)
            {
                System.out.println(e1.getLocalizedMessage());
                return null;
            }

            InputStream result = baseWeb.postRequest(settingsInfo.getApiType() + "auth/login", arg0[0]);

            if (result != null)
            {
                try
                {
                    voipResponse = (VoipUserInfo) GsonWrapper.retrieveObjectFromInputStream(VoipUserInfo.class, result);

                    // Credentials are stored only for a reply with a non-empty token. The code
                    // below then reads voip, voip.oneBill and voip.users without null checks.
                    if (voipResponse != null && voipResponse.token != null && !voipResponse.token.isEmpty())
                    {
                        voipResponse.voip.oneBill.username = username;
                        voipResponse.voip.oneBill.password = password;

                        // Keep the encrypted SIP credentials and store the decoded ones alongside
                        for (int i = 0; i < voipResponse.voip.users.length; i++)
                        {
                            // Each user's values are first copied into the _encrypted fields and
                            // then replaced. The username is XORed with keyForUsername; the
                            // password is XORed with keyForPassword and then with the already
                            // converted username.
                            String encryptedSipUsername = voipResponse.voip.users[i].sipUsername;
                            String encryptedSipPassword = voipResponse.voip.users[i].sipPassword;
                            voipResponse.voip.users[i].sipUsername_encrypted = encryptedSipUsername;
                            voipResponse.voip.users[i].sipPassword_encrypted = encryptedSipPassword;
                            voipResponse.voip.users[i].sipUsername = Utils.XOR(encryptedSipUsername, keyForUsername);
                            // The second XOR uses the converted username as its key, so the
                            // username has to be converted before this line; swapping the two
                            // assignments would change the stored password.
                            voipResponse.voip.users[i].sipPassword = Utils.XOR(Utils.XOR(encryptedSipPassword, keyForPassword),
                                    voipResponse.voip.users[i].sipUsername);
                        }

                        // Saves the whole response as one object in preferences, including the
                        // oneBill credentials and both forms of each SIP credential.
                        GsonWrapper.saveObjectToPrefs(voipResponse, prefs);
                    }

                    // A reply that parsed but had no token still yields 1, so the server's
                    // returnCode and errorMessage reach the activity even though nothing was
                    // saved.
                    if (voipResponse != null)
                    {
                        returnCode = 1;
                    }

                } catch (com.google.gson.JsonSyntaxException e)
                {
                    e.printStackTrace();
                }
            }

            return returnCode;
        }

        /**
         * The activity gets the server's own returnCode and message when a body was parsed, and 3
         * with an empty message when the request or parsing failed.
         */
        protected void onPostExecute(Integer result)
        {
            if (result == 1)
            {
                activity.webServiceResponse(voipResponse.returnCode, voipResponse.errorMessage);
            } else
            {
                activity.webServiceResponse(3, "");
            }
        }
    }

    /**
     * Logs the device out: arg0[0] is the customer id and arg0[1] is the user device id. No
     * onPostExecute is defined, so the reply stream is returned and ignored.
     */
    public static class postLogoutInfo extends AsyncTask<String, Void, InputStream>
    {
        BaseWebService baseWeb = new BaseWebService();

        private SettingsInfo settingsInfo;

        private String token;
        private SharedPreferences prefs;

        public postLogoutInfo(MainActivity act, String tok)
        {
            token = tok;
            prefs = act.getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
            settingsInfo = GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, prefs);
        }

        @Override
        protected InputStream doInBackground(String... arg0)
        {
            // The customer id string is sent as the POST body as well as in the path.
            return baseWeb.postRequest(settingsInfo.getApiType() + "customers/" + arg0[0] + "/userDevices/" + arg0[1] + "/logout", arg0[0], token);
        }
    }

    /**
     * Uploads app logs and, when the server returns returnCode 1, deletes the local logs. A dialog
     * is shown in both cases when MainActivity has a live instance, and a visible settings screen
     * is given the code.
     */
    public static class postLogToServer extends AsyncTask<JSONObject, Void, InputStream>
    {
        BaseWebService baseWeb = new BaseWebService();
        private MainActivity activity;
        private SettingsFragment settingsFragment;

        private SettingsInfo settingsInfo;
        private String token;
        private SharedPreferences prefs;

        private String customerid;

        public postLogToServer(MainActivity act, SettingsFragment actFrag, String customerid, String tok)
        {
            activity = act;
            settingsFragment = actFrag;
            prefs = act.getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
            settingsInfo = GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, prefs);
            token = tok;
            this.customerid = customerid;
        }

        @Override
        protected InputStream doInBackground(JSONObject... arg0)
        {
            try
            {
                // Waits three seconds on the worker thread before sending. An interrupt is only
                // printed, and the request still goes out.
                Thread.sleep(3000);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            return baseWeb.postRequest(settingsInfo.getApiType() + "customers/" + customerid + "/appLogs/", arg0[0], token);
        }

        protected void onPostExecute(InputStream result)
        {
            // Stays 0 when there is no stream or the body cannot be read or parsed, so every such
            // failure takes the failure-dialog branch below.
            int returnCode = 0;

            if (result != null)
            {
                try
                {
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(result));
                    StringBuilder responseStrBuilder = new StringBuilder();

                    String inputStr;
                    while ((inputStr = streamReader.readLine()) != null)
                    {
                        responseStrBuilder.append(inputStr);
                    }

                    JSONObject response = new JSONObject(responseStrBuilder.toString());

                    // returnCode is read as a string and then converted, so both "1" and the
                    // number 1 in the JSON give 1.
                    String returnCodeStr = response.getString("returnCode");

                    returnCode = Integer.valueOf(returnCodeStr);

                } catch (com.google.gson.JsonSyntaxException e)
                {
                    e.printStackTrace();
                } catch (IOException e)
                {
                    e.printStackTrace();
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            } else
            {
                System.out.println("Error on sending logs to server");
            }

            if (returnCode != 1)
            {
                // instance() is checked before use, so with no live activity the dialog is skipped
                // and the rest of the method still runs.
                if (MainActivity.instance() != null)
                {
                    // Failed to send log data to server. Show dialog to user
                    MainActivity.instance().showDialogWithAction(MainActivity.DIALOG_ACTION_LOG_SEND_FAILED,
                            MainActivity.instance().getString(R.string.appnameTitle),
                            MainActivity.instance().getString(R.string.sendLogFailed));
                }
            } else
            {
                // Log data successfully transfered to server. Removing it from local storage...
                SettingsFragment.DeleteLogs();
                if (MainActivity.instance() != null)
                {
                    // Log data successfully sent to the server. Show dialog with positive message to the user
                    MainActivity.instance().showDialogWithAction(MainActivity.DIALOG_ACTION_LOG_SEND_FAILED,
                            MainActivity.instance().getString(R.string.appnameTitle),
                            MainActivity.instance().getString(R.string.sendLogSuccess));
                }
            }

            // Both branches reach this point, so a visible settings screen receives the code
            // whether or not the upload worked. A hidden or absent fragment is not called.
            if (settingsFragment != null && settingsFragment.isVisible())
            {
                settingsFragment.LogRequestResult(returnCode);
            }
        }
    }

    /**
     * Turns push notifications on or off for one user device and, once the server confirms, stores
     * the new status in SettingsInfo.
     */
    public static class putPushNotificationFlag extends AsyncTask<JSONObject, Void, InputStream>
    {
        BaseWebService baseWeb = new BaseWebService();
        MainActivity activity;
        private SettingsFragment settingsFragment;

        SettingsInfo settingsInfo;
        private String token;
        private int userdeviceid;
        private String customerid;
        /**
         * The requested state. It is written to the stored settings only after the server confirms
         * with returnCode 1.
         */
        private boolean status;
        private SharedPreferences prefs;

        public putPushNotificationFlag(MainActivity act, SettingsFragment actFrag, int userdeviceid, String customerid, String tok, boolean status)
        {
            activity = act;
            settingsFragment = actFrag;
            prefs = act.getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
            settingsInfo = GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, prefs);
            token = tok;
            this.userdeviceid = userdeviceid;
            this.customerid = customerid;
            this.status = status;
        }

        @Override
        protected InputStream doInBackground(JSONObject... arg0)
        {
            try
            {
                // The same three-second wait as postLogToServer comes before the PUT; an interrupt
                // does not cancel the request.
                Thread.sleep(3000);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            return baseWeb.putRequest(settingsInfo.getApiType() + "customers/" + customerid + "/userDevices/" + userdeviceid + "/pushNotifications", arg0[0], token);
        }

        protected void onPostExecute(InputStream result)
        {
            int returnCode = 0;

            if (result != null)
            {
                try
                {
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(result));
                    StringBuilder responseStrBuilder = new StringBuilder();

                    String inputStr;
                    while ((inputStr = streamReader.readLine()) != null)
                    {
                        responseStrBuilder.append(inputStr);
                    }

                    JSONObject response = new JSONObject(responseStrBuilder.toString());

                    String returnCodeStr = response.getString("returnCode");

                    returnCode = Integer.valueOf(returnCodeStr);

                    // Only a confirmed change is saved. The saved object is the snapshot read in
                    // the constructor with the flag updated, so it replaces whatever SettingsInfo
                    // is stored when the reply arrives.
                    if (returnCode == 1)
                    {
                        settingsInfo.pushNotificationStatus = this.status;
                        GsonWrapper.saveObjectToPrefs(settingsInfo, prefs);
                    }
                } catch (com.google.gson.JsonSyntaxException e)
                {
                    e.printStackTrace();
                } catch (JSONException e)
                {
                    e.printStackTrace();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            } else
            {
                System.out.println("Error on changing push notification status");
            }

            // The fragment is given the code, 0 on any failure, whether or not the status was
            // saved.
            if (settingsFragment != null && settingsFragment.isVisible())
            {
                settingsFragment.pushTokenRequestResult(returnCode);
            }
        }
    }

    /**
     * Requests a password reset and reports the HTTP status, not the body's returnCode, to the
     * ForgotPasswordActivity.
     */
    public static class postRequestPassReset extends AsyncTask<JSONObject, Void, InputStream>
    {
        BaseWebService baseWeb = new BaseWebService();
        ForgotPasswordActivity activity;
        private SettingsInfo settingsInfo;
        private SharedPreferences prefs;

        public postRequestPassReset(ForgotPasswordActivity act)
        {
            activity = act;
            prefs = act.getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
            settingsInfo = GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, prefs);
        }

        @Override
        protected InputStream doInBackground(JSONObject... arg0)
        {
            return baseWeb.postRequest(settingsInfo.getApiType() + "password/reset", arg0[0]);
        }

        protected void onPostExecute(InputStream result)
        {
            if (result != null)
            {
                try
                {
                    // The body is parsed before the status is checked, so a body that is not valid
                    // JSON reports 3 even when the status was 200.
                    BaseResponse resetResponse = (BaseResponse) GsonWrapper.retrieveObjectFromInputStream(BaseResponse.class, result);

                    // statusCode is read from this task's own BaseWebService after the postRequest
                    // in doInBackground. Statuses 200, 401 and 409 are passed on with the body's
                    // errorMessage, or an empty string when there is no body; any other status
                    // becomes 3. Example: a 409 reply with a message gives getPassResetInfo(409,
                    // message).
                    if (baseWeb.statusCode == 200)
                    {
                        activity.getPassResetInfo(200, (resetResponse != null) ? resetResponse.errorMessage : "");
                    } else if (baseWeb.statusCode == 401)
                    {
                        activity.getPassResetInfo(401, (resetResponse != null) ? resetResponse.errorMessage : "");
                    } else if (baseWeb.statusCode == 409)
                    {
                        activity.getPassResetInfo(409, (resetResponse != null) ? resetResponse.errorMessage : "");
                    } else
                    {
                        activity.getPassResetInfo(3, "");
                    }
                } catch (com.google.gson.JsonSyntaxException e)
                {
                    e.printStackTrace();
                    activity.getPassResetInfo(3, "");
                }
            } else
            {
                activity.getPassResetInfo(3, "");
            }
        }
    }

    /**
     * Changes the password from the given JSON body. Status handling matches postRequestPassReset,
     * and results go to getChangePassInfo.
     */
    public static class postChangePass extends AsyncTask<JSONObject, Void, InputStream>
    {
        BaseWebService baseWeb = new BaseWebService();
        ForgotPasswordActivity activity;
        private SettingsInfo settingsInfo;
        private SharedPreferences prefs;

        public postChangePass(ForgotPasswordActivity act)
        {
            activity = act;
            prefs = act.getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
            settingsInfo = GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, prefs);
        }

        @Override
        protected InputStream doInBackground(JSONObject... arg0)
        {
            return baseWeb.postRequest(settingsInfo.getApiType() + "password/change", arg0[0]);
        }

        protected void onPostExecute(InputStream result)
        {
            if (result != null)
            {
                try
                {
                    BaseResponse resetResponse = (BaseResponse) GsonWrapper.retrieveObjectFromInputStream(BaseResponse.class, result);

                    // Any status other than 200, 401 or 409, such as 500, becomes 3 with an empty
                    // message.
                    if (baseWeb.statusCode == 200)
                    {
                        activity.getChangePassInfo(200, (resetResponse != null) ? resetResponse.errorMessage : "");
                    } else if (baseWeb.statusCode == 401)
                    {
                        activity.getChangePassInfo(401, (resetResponse != null) ? resetResponse.errorMessage : "");
                    } else if (baseWeb.statusCode == 409)
                    {
                        activity.getChangePassInfo(409, (resetResponse != null) ? resetResponse.errorMessage : "");
                    } else
                    {
                        activity.getChangePassInfo(3, "");
                    }
                } catch (com.google.gson.JsonSyntaxException e)
                {
                    e.printStackTrace();
                    activity.getChangePassInfo(3, "");
                }
            } else
            {
                activity.getChangePassInfo(3, "");
            }
        }
    }

    /**
     * Posts a JSON array of numbers to dids/release and only prints the outcome. Nothing is
     * reported back; the activity is used only to reach the preferences.
     */
    public static class postReleaseNumbersList extends AsyncTask<JSONArray, Void, Void>
    {
        BaseWebService baseWeb = new BaseWebService();
        private SettingsInfo settingsInfo;
        private SharedPreferences prefs;

        public postReleaseNumbersList(CreateAccountActivity act)
        {
            prefs = act.getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
            settingsInfo = GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, prefs);
        }

        @Override
        protected Void doInBackground(JSONArray... arg0)
        {
            InputStream result = baseWeb.postRequest(settingsInfo.getApiType() + "dids/release", arg0[0]);

            if (result != null)
            {
                try
                {
                    // A parsed body is only printed; its returnCode does not change what the task
                    // does.
                    BaseResponse releaseResponse = (BaseResponse) GsonWrapper.retrieveObjectFromInputStream(BaseResponse.class, result);

                    if (releaseResponse != null)
                    {
                        System.out.println("Release Num \n" + "Return Code: " + releaseResponse.returnCode + "\nMessage: " + releaseResponse.errorMessage);
                    } else
                    {
                        System.out.println("Error on Release Numbers List - releaseResponse null");
                    }
                } catch (com.google.gson.JsonSyntaxException e)
                {
                    e.printStackTrace();
                }
            } else
            {
                System.out.println("Error on Release Numbers List - result null");
            }

            return null;
        }
    }

    /**
     * Loads the city list for number selection and passes the parsed collection to the fragment
     * with code 1.
     */
    public static class getCitiesInfo extends AsyncTask<Void, Void, String>
    {
        BaseWebService baseWeb = new BaseWebService();
        private SelectDIDFragment fragment;
        private SettingsInfo settingsInfo;
        private SharedPreferences prefs;

        public getCitiesInfo(SelectDIDFragment act)
        {
            fragment = act;
            prefs = act.getActivity().getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
            settingsInfo = GsonWrapper.retrieveObjectFromPrefs(SettingsInfo.class, prefs);
        }

        @Override
        protected String doInBackground(Void... params)
        {
            String result = null;

            // Needs no execute arguments; the GET goes to cities/ without a token.
            InputStream is = baseWeb.getRequest(settingsInfo.getApiType() + "cities/");

            if (is != null)
            {
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                StringBuilder total = new StringBuilder();
                String line;
                try
                {
                    while ((line = r.readLine()) != null)
                    {
                        total.append(line);
                    }

                    result = total.toString();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            return result;
        }

        protected void onPostExecute(String results)
        {
            if (results != null)
            {
                try
                {
                    Gson gson = new Gson();
                    Type collectionType = new TypeToken<List<DIDCitiesInfo>>()
                    {
                    }.getType();

                    // Parsed as List<DIDCitiesInfo> through the TypeToken and passed on as a
                    // Collection. A null result from Gson and any parse error both report code 3
                    // with an empty string.
                    Collection<DIDCitiesInfo> countries = gson.fromJson(results, collectionType);

                    if (countries == null)
                    {
                        fragment.setLists(3, "");
                    } else
                    {
                        fragment.setLists(1, countries);
                    }
                } catch (JsonSyntaxException e)
                {
                    e.printStackTrace();
                    fragment.setLists(3, "");
                }
            } else
            {
                fragment.setLists(3, "");
            }
        }
    }
}
