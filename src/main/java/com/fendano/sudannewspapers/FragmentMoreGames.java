/*
 * Lists games fetched as JSON from a server and opens a tapped game's address with ACTION_VIEW.
 * Every fetch goes through getDataFromServer. It sets a loading message, checks connectivity and
 * posts user_id. Back on the main thread through mView, it either fills the adapter or shows an
 * error message with a retry button inside the wait layout. Fetches start from onCreateView when
 * connected, from the retry button, from onResume and from refresh.
 */
package com.fendano.sudannewspapers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fendano.sudannewspapers.classes.AdapterGame;
import com.fendano.sudannewspapers.classes.Game;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMoreGames extends Fragment {

    private View mView;
    private AdapterGame mAdapter;
    private RelativeLayout mWaitLayout;

    /**
     * The retry button and message sit in the wait layout and together show the loading, offline
     * and error states.
     */
    private Button mRetryBtn;
    private TextView mMessage;

    /**
     * Buffer of parsed games, copied into the adapter once every entry parses.
     */
    private ArrayList<Game> mGames;

    private String mUrl = "http://api.example/games/moregames/";

    private long mUserId = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_more_games, container, false);

        mUserId = MyHelper.getUserId(mView.getContext());

        mGames = new ArrayList<>();

        ListView listView = mView.findViewById(R.id.list);
        mAdapter = new AdapterGame(mView.getContext(), new ArrayList<Game>());
        listView.setAdapter(mAdapter);

        mWaitLayout = mView.findViewById(R.id.waitLayout);
        mRetryBtn = mView.findViewById(R.id.reTryBtn);
        mMessage = mView.findViewById(R.id.message);

        mWaitLayout.setVisibility(View.GONE);
        mRetryBtn.setVisibility(View.GONE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Game game = mAdapter.getItem(position);
                // The game's url string is opened with ACTION_VIEW, so whichever installed app
                // handles that address receives it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(game.getUrl())));
            }
        });

        // When offline at creation, the wait layout stays visible as a message panel with the
        // retry button.
        if(MyHelper.isConnected(mView.getContext())) {
            mWaitLayout.setVisibility(View.VISIBLE);
            getDataFromServer();
        } else {
            mMessage.setText("No internet connection");
            mRetryBtn.setVisibility(View.VISIBLE);
            mWaitLayout.setVisibility(View.VISIBLE);
        }

        // Retry goes through getDataFromServer, which checks connectivity again before building
        // any request.
        mRetryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDataFromServer();
            }
        });

        return mView;
    }

    /**
     * Resets the panel to loading, then returns early when offline, before any request is built.
     */
    private void getDataFromServer() {
        mWaitLayout.setVisibility(View.VISIBLE);
        mRetryBtn.setVisibility(View.GONE);
        mMessage.setText("loading..");

        if(!MyHelper.isConnected(mView.getContext())) {
            mMessage.setText("No internet connection");
            mRetryBtn.setVisibility(View.VISIBLE);
            mWaitLayout.setVisibility(View.VISIBLE);
            return;
        }

        OkHttpClient client = new OkHttpClient();
        MultipartBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("user_id", mUserId  + "")
                .build();
        Request request = new Request.Builder()
                .post(formBody)
                .url(mUrl)
                .build();
        // Unlike ActivityRss and FragmentInterRadios, a failed request is not retried on a timer;
        // the retry button is shown instead.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // through the page's view: a page that is gone posts nothing
                mView.post(new Runnable() {
                    @Override
                    public void run() {
                        mMessage.setText("Something went wrong!");
                        mRetryBtn.setVisibility(View.VISIBLE);
                        mWaitLayout.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read off the main thread, because reading the body blocks on the network.
                final String responseBody = response.body().string();

                mView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWaitLayout.setVisibility(View.GONE);

                        try {
                            JSONObject jsonResult = new JSONObject(responseBody);

                            // Both lists are emptied before parsing, so a JSONException leaves the
                            // list empty behind the error panel. Games parsed before the error
                            // stay only in mGames.
                            mGames.clear();
                            mAdapter.clear();

                            // Each entry needs an int id and string name, description, url and
                            // image; a missing field throws JSONException.
                            JSONArray gamesArray = jsonResult.getJSONArray("games");
                            for (int i = 0; i < gamesArray.length(); i++) {
                                JSONObject gameObject = gamesArray.getJSONObject(i);
                                mGames.add(new Game(
                                        gameObject.getInt("id"),
                                        gameObject.getString("name"),
                                        gameObject.getString("description"),
                                        gameObject.getString("url"),
                                        gameObject.getString("image"),
                                        "games"
                                ));
                            }

                            mAdapter.addAll(mGames);
                        } catch(JSONException e) {
                            mMessage.setText("Something went wrong!");
                            mRetryBtn.setVisibility(View.VISIBLE);
                            mWaitLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including the first one right after onCreateView, so the list is
        // fetched again whenever the fragment comes back to the foreground.
        getDataFromServer();
    }

    /**
     * Public entry for another fetch, with the same connectivity check first.
     */
    public void refresh() {
        getDataFromServer();
    }

}
