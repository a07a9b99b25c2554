/*
 * Runs a playlist screen whose controls drive playback through a bound AudioService, while the
 * track list is either built at once from string-array resources or loaded, expanded and saved by
 * Audio301311_PlaylistManager. Replies arrive as broadcasts: PlaylistManagerReceiver swaps in the
 * manager's playlist and pushes it to the service, and AudioServiceReceiver turns playback
 * broadcasts into seek bar, time and title updates. The playlist, audioService and the pending
 * track-info and permission fields are shared by callbacks, dialogs and receivers, and most are
 * saved in the instance bundle. onStart binds and registers receivers, and onStop undoes both;
 * track details flow from DIALOG_GETTING_TRACK_INFO through a background task to
 * DIALOG_TRACK_INFO.
 */
package com.mivorio.dev710560.app784255;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens for its own control-button clicks and for the PlaylistAdapter's row-click and row-menu
 * callbacks; setupRecycler builds the adapter with this activity as its listener arguments, which
 * is how row taps reach onTrackClick and row menus reach onCreateTrackMenu.
 */
public class Audio301311 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	/**
	 * Builds the screen in a fixed order: controls are inflated and wired first, then saved state
	 * is read back, and only then is the playlist obtained, because the load timeout chosen
	 * depends on whether a track-info dialog was showing or being fetched when the activity was
	 * saved. The playlist comes either straight from the resource arrays or, when those arrays
	 * need expanding, from the manager service, whose reply arrives later in
	 * PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio301311_activity_title);

        // The music controls live in a ViewStub; with setInflatedId(View.NO_ID) the inflated root
        // keeps the id from its own layout rather than taking one from the stub. If the stub is
        // absent the controls are not inflated and each button lookup below can return null, which
        // is why every listener assignment is null-checked.
        ViewStub musicControlViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlViewStub != null) {
            musicControlViewStub.setLayoutResource(R.layout.music_controls);
            musicControlViewStub.setInflatedId(View.NO_ID);
            View musicControlViewFromStub = musicControlViewStub.inflate();
            if (musicControlViewFromStub == null) {
                musicControlViewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseVisibility swaps their
        // visibility later; the lookup runs only while the field is still null, the same lazy
        // pattern that method uses.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat need no field: onClick tells all the buttons apart by
        // view id, so only the shared listener is attached.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

		// A parcelled pendingTrackInfoItem means a track-info lookup was under way when state was
		// saved; resumingTrackInfo then makes the load below pass a max age of 0 instead of
		// PLAYLIST_NORMAL_TIMEOUT, as does a track-info dialog that was open.
		boolean resumingTrackInfo = false;
		if (savedInstanceState != null) {
			// Each key here must match the one written in onSaveInstanceState; a missing boolean
			// reads as false, a missing string as null and the scroll offset as 0, so a bundle
			// without these entries leaves the dialog closed and the fields empty.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                resumingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Passing the restored text through setTrackTitle puts the last title back on screen
            // before the service reconnects; a null value is skipped so the layout's own text
            // stays.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags drive the refresh spinner: needRefreshAction keeps the refresh
            // menu item, startProgressWhenReady remembers a spinner requested before the menu
            // existed, and playlistExpandable decides whether onStop and onRestart talk to the
            // manager.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // pendingAutoPlay starts false on every create; setupRecycler and onServiceConnected act
        // on it only when it is true and clear it afterwards.
        pendingAutoPlay = false;
        // Three cases: with the manager idle and the arrays expandable, a load request is sent and
        // the playlist arrives by broadcast; with the manager idle and nothing to expand, the
        // playlist is built here synchronously; with the manager already loading or expanding, a
        // reply is already coming, so only the flags and the spinner are set.
        if (!Audio301311_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio301311_track_types, R.array.Audio301311_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // recentOk is true only when no track-info dialog was showing or being fetched;
                // for example a rotation during a lookup gives recentOk false, so loadPlaylist
                // gets 0 rather than the 86,400,000 ms of PLAYLIST_NORMAL_TIMEOUT.
                final boolean recentOk = (!showingTrackInfo && !resumingTrackInfo);
                loadPlaylist(recentOk ? PLAYLIST_NORMAL_TIMEOUT : 0L);
            }
            else {
                /*
			     * Create the initial playlist.
			     */
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id string is set in expandPlaylist, so both ways of building the
                // playlist label it identically.
                expander.id = "Audio301311/playlist_784255_710560_301311";
                // expand reads the files, titles, descriptions and types string-array resources
                // and returns an expander whose modes are set before build turns it into the
                // playlist.
                Playlist.PlaylistExpander expanded = expander.expand(    this,
                                    R.array.Audio301311_track_files,
                                    R.array.Audio301311_track_titles,
                                    R.array.Audio301311_track_descriptions,
                                    R.array.Audio301311_track_types     );
                expanded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle and repeat come from shared preferences through getShuffleMode and
                // getRepeatMode, so a rebuilt playlist keeps the user's last choice;
                // ownerClassName records this activity's class name on the playlist.
                expanded.shuffleMode = getShuffleMode();
                expanded.repeatMode = getRepeatMode();
                expanded.ownerClassName = getClass().getName();
                playlist = expanded.build();
                setupRecycler();
            }
        }
        else {
            // On a fresh start while the manager is busy, the expandable flag is recomputed from
            // the resources since no bundle carries it; on recreation the values restored from the
            // bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio301311_track_types, R.array.Audio301311_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion in progress shows the spinner; a plain load in progress does not.
            if (Audio301311_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys on this screen adjust the music stream rather than whichever stream
        // the system would otherwise pick.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.showAd(this, adLayout, AdOptions.Style.DEFAULT);

        // The field starts at -1 and stays -1 when no display can be obtained.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no palette colour yet, so applyColors derives the accent from the toolbar
        // theme; onToolbarSwatchReady calls it again once a swatch is known.
        applyColors(-1);
	}

    /**
     * The pending permission code and index are written here but read back in
     * onRestoreInstanceState; every other key is read in onCreate. The scroll offset is stored
     * only while the track-info dialog is showing and its scroll view exists; otherwise no offset
     * is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio301311_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Called with the toolbar palette colours; -1 in vibrantColor means none was found, so the
     * controls keep their background, while the text colour goes on to applyColors, which also
     * treats -1 as a fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int swatchTextColor) {

        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(swatchTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Managed dialogs: DIALOG_TRACK_INFO keeps its inflated view in trackInfoView so
     * onPrepareDialog can fill it each time it is shown, and both OK and cancel clear
     * showingTrackInfo so a later save records the dialog as closed.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            // The progress dialog's cancel stops the running lookup and removes the dialog rather
            // than dismissing it, so the next showDialog creates it anew and onPrepareDialog
            // starts a new lookup. Cancelling does nothing when no task is recorded.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                progressDialog.setOnCancelListener(onCancelListener);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog for these ids, and also when the framework restores managed dialogs
     * after recreation, so this is where the info panel is filled and where the metadata lookup is
     * started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each of the five sections (artist, album, year, trackInfoShoutcast, description)
                // shows its heading, divider and text only when its string is non-empty; otherwise
                // all three are GONE. The title is always filled, falling back to
                // track_has_no_title.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            title.setText(trackInfoTitle);
                        }
                        else {
                            String noTitle = getString(R.string.track_has_no_title);
                            title.setText(noTitle);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted Runnable because the
                            // ScrollView has no content height until the new text has been laid
                            // out, and scrolling earlier would clamp to 0. This restore only runs
                            // when a description exists.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The lookup path depends on the item: live streams get a MetadataTask on their
                // URL unless that URL equals lastBadHtml, in which case empty metadata is shown at
                // once; assets are opened through the AssetManager; other items go to FileInfoTask
                // by URI.
                final AudioItem which = pendingTrackInfoItem;
                if (which != null) {
                    if (which.type.isLiveStream()) {
                        if (isNewHtml(which.uri)) {
                            String url = which.uri;
                            // pendingTrackInfoItem stays set while the task runs so
                            // onSaveInstanceState can parcel it and a recreated activity restarts
                            // the lookup; showTrackInfo clears it.
                            pendingTrackInfoItem = which;
                            MetadataTask metadataTask = new MetadataTask(new Audio301311_MetadataListener(this, which));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{url});
                        }
                        else {
                            showTrackInfo(which, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = which;
                        TrackInfoListener fileListener = new Audio301311_TrackInfoListener(this, which);
                        if (which.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String uri = which.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // For example, folder "music" and uri "a.mp3" open "music/a.mp3";
                                // a null or empty folder leaves the uri unchanged.
                                if ((folder != null) && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio301311_ShowTrackRunnable(this, which));
                                }
                            }
                        }
                        else {
                            FileInfoTask fileInfoTask = new FileInfoTask(fileListener);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[] {which.uri});
                        }
                    }
                }
                else {
                    // With no pending item no task is started and a posted
                    // Audio301311_ToastRunnable runs instead.
                    if (handler != null) {
                        handler.post(new Audio301311_ToastRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * The empty body keeps the superclass's onUserLeaveHint behaviour from running.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Share and refresh are removed from the inflated menu when not wanted. refreshMenuItem is
     * kept only while needRefreshAction holds, because showRefreshAction and hideRefreshAction put
     * the spinner on that item; a spinner requested before the menu existed is recorded in
     * startProgressWhenReady and applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share text is chosen in priority order: the service's now-playing text, if present and not
     * the no_track placeholder, plus the URI of a remote current item; else the local playlist's
     * current item through formatTrackLabel; else listening_to with the fallback name. For
     * example, now-playing text "Song" with a remote item whose URI is u gives listening_to filled
     * with "Song", then a space and u.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                String shareMsgText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)) {
                        String noTrack = this.getString(R.string.no_track);
                        if (!title.equals(noTrack)) {
                            shareMsgText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem!=null) && audioItem.isRemote()) {
                        if (shareMsgText.length() > 0) {
                            shareMsgText = shareMsgText + " ";
                        }
                        shareMsgText = shareMsgText + audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareMsgText = formatTrackLabel(audioItem);
                }

                if (shareMsgText.length() == 0) {
                    shareMsgText = getString(R.string.listening_to, FallbackNames.getName(this, fallbackLabelId));
                }

                String text = shareMsgText;

                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            // Refresh stores the list scroll position first, since expansion replaces the
            // adapter's playlist and setupRecycler scrolls back to the saved listIndex.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Shuffle choices return false after setting the mode, so the superclass also sees the
            // selection; repeat choices are handled here only when a playlist exists.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Stop is sent as a service intent carrying the service's own stop action, so it
            // reaches AudioService through startService even though the activity is also bound to
            // it.
            case R.id.stop:
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the radio entry that matches the persisted modes each time the menu opens, so the
     * submenus reflect the preference file rather than the playlist object.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(shuffleItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int repeatItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(repeatItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each entry's item id carries the track index and its group id the action, which is how
     * onContextItemSelected recovers both. With the initial field values (ringtone, notification
     * and alarm false, share true), a valid index yields the track-info and share entries; the
     * ringtone entry would additionally require telephony.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, final int index) {

        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony()) {
            menu.add(GROUP_SET_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(GROUP_SET_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(GROUP_SET_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Routes on the group id, with the track index taken from the item id; -1 is not an index here
     * and goes to the superclass. Every case except the default returns true, even when nothing
     * was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // The three sound groups share one flow: on API 23 and later without write-settings
            // access, requestWriteSettings sends the user to system settings and onActivityResult
            // resumes; otherwise checkStorageAndSetSound handles the storage permission and calls
            // setAsSound.
            case GROUP_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStorageAndSetSound(STORAGE_FOR_RINGTONE, index);
                    }
                    else {
                        requestWriteSettings(STORAGE_FOR_RINGTONE, index);
                    }
                }
                break;
            case GROUP_SET_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStorageAndSetSound(STORAGE_FOR_NOTIFICATION, index);
                    }
                    else {
                        requestWriteSettings(STORAGE_FOR_NOTIFICATION, index);
                    }
                }
                break;
            case GROUP_SET_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStorageAndSetSound(STORAGE_FOR_ALARM, index);
                    }
                    else {
                        requestWriteSettings(STORAGE_FOR_ALARM, index);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareMsgText = formatTrackLabel(audioItem);
                            if (shareMsgText.length() == 0) {
                                shareMsgText = getString(R.string.listening_to, FallbackNames.getName(this, fallbackLabelId));
                            }
                            sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMsgText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Track info only stores the item and shows the progress dialog; onPrepareDialog for
            // that dialog starts the lookup.
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem which = playlist.getItem(index);
                    if (which != null) {
                        which.type.isLiveStream();
                        pendingTrackInfoItem = which;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Caching requests go to the bound cacheService when present, otherwise an
            // ACTION_CACHE_DOWNLOAD intent starts AudioCacheService with the URI; the two cache
            // groups differ only in the autoplay flag, true for caching for playback. Live streams
            // and non-downloadable items are ignored.
            case GROUP_CACHE_TRACK_FOR_PLAYBACK:
                if (playlist != null) {
                    AudioItem which = playlist.getItem(index);
                    if (which != null) {
                        if (which.isDownloadable() && !which.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(which.uri, false, true);
                            }
                            else {
                                Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, which.uri);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            case GROUP_CACHE_TRACK:
                if (playlist != null) {
                    AudioItem which = playlist.getItem(index);
                    if (which != null) {
                        if (which.isDownloadable() && ! which.type.isLiveStream()){
                            if (cacheService != null) {
                                cacheService.startDownload(which.uri, false, false);
                            }
                            else {
                                Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, which.uri);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; unlike download and delete, there is no
            // intent path.
            case GROUP_CANCEL_CACHE:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem which = playlist.getItem(index);
                    if (which != null) {
                        cacheService.cancelDownload(which.uri);
                    }
                }
                break;
            case GROUP_PLAY_NOW:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case GROUP_PLAY_TRACK:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service is playing this playlist and the chosen row
            // is its current track; startIndex is reset and autoplay turned off before the command
            // is sent.
            case GROUP_PAUSE:
                if ((audioService != null) && (playlist != null)) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentIndex(index);
                    if (playingThisTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
            case GROUP_STOP:
                if ((audioService != null) && (playlist != null)) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentIndex(index);
                    if (playingThisTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
            // Invalidation rewinds the chosen track to 0 when it is the one playing, and sets its
            // cache rank to 0 when the cache service is bound; rows are redrawn if either
            // happened.
            case GROUP_INVALIDATE_CACHE:
                if ((audioService != null) && (playlist != null)) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentIndex(index);
                    boolean needToInvalidate = false;
                    if (playingThisTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        needToInvalidate = true;
                    }
                    if (cacheService != null) {
                        cacheService.setItemRank(playlist.getUri(index), 0);
                        needToInvalidate = true;
                    }
                    if (needToInvalidate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletion uses the bound cache service, or an ACTION_CACHE_DELETE intent to
            // AudioCacheService when it is not bound.
            case GROUP_DELETE_CACHED_TRACK:
                if (playlist != null) {
                    AudioItem which = playlist.getItem(index);
                    if (which != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(which.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(EXTRA_FROM_URI, which.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**********************************************************
     * Receives the broadcasts AudioService sends whenever the displayed
     * information needs to be updated.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Messages sent by {@link AudioService} that we care about:
         * STATE_CHANGED
         * POSITION_CHANGED
         * NOW_PLAYING_TEXT_CHANGED
         * ERROR
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service's playlist is this activity's playlist, so
            // playback started from another list does not move this seek bar or title.
            boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (!playingThisPlaylist) {
                return;
            }
            if (ACTION_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
                // stateName must name a PlaybackState constant; valueOf throws on null or an
                // unknown name. Paused starts the title blinker, which flashes the current-time
                // view; Playing, Stopped and Preparing stop it and leave the time visible.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        if ((titleBlinker != null) && (currentTimeView != null)) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Stopped resets the bar and time to the start and blanks the title unless it
                    // already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);
                        if ((titleBlinker != null) && (currentTimeView != null)) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        String noTrack = Audio301311.this.getString(R.string.no_track);
                        if ((statusText != null) && !statusText.equals(noTrack)) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the pause button before playback actually starts and resets
                    // progress for the new track.
                    case Preparing:
                        if (audioService != null) {
                            String current_track_name = audioService.getNowPlayingText();
                            setTrackTitle(current_track_name);
                        }
                        updatePlayPauseVisibility(true);
                        if ((titleBlinker != null) && (currentTimeView != null)) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, whichever state it was.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (ACTION_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // The same value feeds the bar's progress and, through TimeFormatter, the
                    // current-time text, so it is in the units of getDuration, which updateSeekBar
                    // uses as the bar's max.
                    int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(pos);
                    String posStr = TimeFormatter.format(pos);
                    setCurrentTime(posStr);
                }
            }
            else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String track_caption = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // An empty caption becomes no_track. A non-empty caption arriving while the
                // service is stopped is replaced by empty text unless the title already shows
                // no_track, matching the Stopped handling above.
                if ((track_caption == null) || (track_caption.length() == 0)) {
                    track_caption = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        track_caption = "";
                    }
                }
                setTrackTitle(track_caption);
            }
            else if (!ACTION_TRACK_CHANGED.equals(action) && ACTION_ERROR.equals(action)) {
                // Only ACTION_ERROR is acted on in this branch; an error without a message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles all messages from the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * The messages I care about:
         * PLAYLIST_LOADED,
         * PLAYLIST_NOT_LOADED,
         * PLAYLIST_SAVED,
         * PLAYLIST_EXPANDED,
         * ERROR
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean applyToService;
            PlaylistStatus status;
            String statusName;
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // applyToService is decided before the playlist field is replaced: it is true only
                // when the service has no playlist or holds the same playlist this activity
                // showed, so a service playing some other list is left alone.
                applyToService = audioService != null;
                if (applyToService) {
                    Playlist serviceList = audioService.getPlaylist();
                    applyToService = (serviceList == null) || serviceList.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over the new playlist through a static accessor rather than
                // the intent; the persisted modes are written onto it so the preferences win over
                // whatever the loaded copy holds.
                Playlist freshPlaylist = Audio301311_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updatePlaylist pushes the list to the service and, when the service already
                    // plays it, carries the current track index over; it runs before setupRecycler
                    // so the adapter is given a list whose index is already set.
                    updatePlaylist(playlist);
                    setupRecycler();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // After a load the playlist is saved back through the manager; after an
                    // expansion no save is sent here, because expandPlaylist asked the manager to
                    // save with EXTRA_SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }

            }
            else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // A playlist that could not be loaded is rebuilt by expanding the resources, which
                // also saves it.
                expandPlaylist();
            }
            else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                applyToService = audioService != null;
                if (applyToService) {
                    Playlist serviceList = audioService.getPlaylist();
                    applyToService = (serviceList == null) || serviceList.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist freshPlaylist = Audio301311_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylist(playlist);
                    setupRecycler();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshAction();
            }
            else if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_PLAYLIST_ERROR.equals(action)) {
                // Only ERROR_EXPANDING needs handling, to hide the spinner; valueOf throws on a
                // status name that is not a PlaylistStatus constant.
                statusName = intent.getStringExtra(EXTRA_STATUS);
                if (statusName != null) {
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Tears down what onStart set up, plus a save: the playlist is saved only when it is
     * manager-backed and the manager is not already saving or expanding. Unbinding also covers a
     * bind that was requested but not yet connected, so both flags are cleared together.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio301311_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }


        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }


        // Dropping these cached views makes setTrackTitle and updateSeekBar look them up again
        // after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Only manager-backed playlists are refreshed: an EXPANDED status triggers a new expansion,
     * SAVED a load with the one-day max age, and any other status leaves the current playlist as
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio301311_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_NORMAL_TIMEOUT);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Saves the scroll position and current track on every pause so setupRecycler can restore
     * them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        this.configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        Object retained = super.onRetainCustomNonConfigurationInstance();
        return retained;
    }

    /**
     * Binding is skipped while a bind is already requested or done, since onServiceConnected and
     * onStop track both flags. Each receiver is created and registered only while its field is
     * null, and onStop nulls them. updateSeekBar runs last; before the service connects it just
     * disables the bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }


        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    private boolean isPlayingThisPlaylist() {
        boolean playingThis = audioService != null && (playlist != null) &&
                                playlist.isSamePlaylist(audioService.getPlaylist());
        return playingThis;
    }

    /**
     * The running lookup is cancelled and the service reference dropped; unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The pending permission fields default to PENDING_NONE when absent, so an empty bundle leaves
     * no sound action waiting.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", PENDING_NONE);
        pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", PENDING_NONE);
    }

    /******************************************
     * Handles clicks on the music control buttons.
     */
    @Override
    public void onClick(View v) {
        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or 0 when there is no playlist. Previous and next go to the service only when it plays
        // this playlist; otherwise they just move the local playlist cursor and redraw rows
        // without starting playback.
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent seekIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            seekIntent.putExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
            seekIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
            startService(seekIntent);
            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (viewId == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(startIntent);
        }
        else if (viewId == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(startIntent);
        }
        else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Negative indices such as RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public void onTrackClick(final int i) {
        if (i >= 0) {
            playTrack(i);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Gives the service the given playlist while keeping its place. If the service holds a list
     * not equal to the field but isSamePlaylist with the given one, the service's current item is
     * located in the new list, first through the old current index, then by item, then by URI, and
     * set as current when valid. A service list for a different playlist ends the method before
     * anything is pushed; otherwise the service's player state is copied onto the list.
     */
    private void updatePlaylist(Playlist oldPlaylist) {
        if ((audioService == null) || (oldPlaylist == null)) {
            return;
        }
        Playlist currentServicePlaylist = audioService.getPlaylist();
        if (currentServicePlaylist != null) {
            if (!currentServicePlaylist.equals(playlist)) {
                if (!currentServicePlaylist.isSamePlaylist(oldPlaylist)) {
                    return;
                }
                int oldTrackIndex = currentServicePlaylist.getCurrentIndex();
                // Example: the service list's current index is 3 but slot 3 no longer holds the
                // service's current item, so the item is searched for; found at 5 in the new list,
                // 5 becomes current; found by neither item nor URI, -1 is invalid and the new list
                // keeps its own index.
                if ((oldTrackIndex == -1) ||
                        !AudioItem.areSame(currentServicePlaylist.getItem(oldTrackIndex), audioService.getCurrentItem())) {
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        oldTrackIndex = oldPlaylist.indexOfItem(currentTrack);
                        if (oldTrackIndex == -1) {
                            oldTrackIndex = oldPlaylist.indexOfUri(currentTrack.uri);
                        }
                    }
                    else {
                        oldTrackIndex = -1;
                    }
                }
                if (oldPlaylist.isValidIndex(oldTrackIndex)) {
                    oldPlaylist.setCurrentIndex(oldTrackIndex);
                }
            }
            oldPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(oldPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * The first fully visible row is saved as listIndex, 0 when none is fully visible; the player
     * state name and current track are added when a playlist exists. commit writes synchronously,
     * so the values are stored before pause returns.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (trackIndex == RecyclerView.NO_POSITION) {
                trackIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", trackIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The index is set on the playlist first, then checked through the adapter; with no adapter
     * item or no service nothing is sent, though the cursor has moved. trackTitleView is nulled so
     * updateSeekBar reloads the title. If the service is not bound, the same intent is used to
     * bind, and the seek bar waits for onServiceConnected.
     */
    private void playTrack(final int newTrackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(newTrackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(newTrackIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent seekIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            seekIntent.putExtra(EXTRA_TRACK_INDEX, newTrackIndex);
            startService(seekIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(seekIntent, audioConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Always returns "audio_event": "Audio" lowercased followed by "_event".
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * The binder is a ServiceBinder whose serviceRef yields the AudioService instance. On connect
     * a missing or empty service list receives this playlist, while a service already holding the
     * same playlist has its instance adopted here and in the adapter, so both sides share one
     * cursor and order. Any other service list is left in place.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Only serviceBound is cleared; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

        public void onServiceConnected(ComponentName name, IBinder rawBinder) {
            ServiceBinder b = (ServiceBinder) rawBinder;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending autoplay starts track 0 now that the service is known.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
    };

    /**
     * On connect the cache service is told to load its state from Audio301311_cache.dat; a
     * disconnect also drops any pending cache load.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCacheLoad = null;
        }

        public void onServiceConnected(ComponentName name, IBinder rawBinder) {
            ServiceBinder b = (ServiceBinder) rawBinder;
            cacheService = (AudioCacheService) b.serviceRef.get();
            cacheServiceBound = true;
            cacheService.loadCache("Audio301311_cache.dat");
        }
    };

    /**
     * Looks the seek bar up afresh each call. The bar is disabled unless the service plays this
     * playlist; otherwise its max is the track duration, and position and total time are shown,
     * with -1 from the service shown as 0:00. While playing it schedules progressUpdater one
     * second out. The change listener seeks only on user drags (the fromUser flag), so
     * programmatic setProgress calls never turn into seekTo calls.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int len = audioService.getDuration();
                seekBar.setMax(len);
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int total_length = audioService.getDuration();
                if (total_length != -1) {
                    String lenStr = TimeFormatter.format(total_length);
                    setTotalTime(lenStr);
                }
                else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                    if (arg2 && (audioService != null)) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(arg1);
                        }

                        String newPosStr = TimeFormatter.format(arg1);
                        setCurrentTime(newPosStr);
                    }
                }

                public void onStartTrackingTouch(SeekBar view) {
                }

                public void onStopTrackingTouch(SeekBar view) {
                }
            });

            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Reposts itself every 1000 ms for as long as the service reports playing, updating bar and
     * time; once playback stops the chain ends, and a later updateSeekBar starts it again. An
     * unknown position (-1) shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int curpos = audioService.getPosition();
                if(curpos != -1) {
                    seekBar.setProgress(curpos);
                    String posStr = TimeFormatter.format(curpos);
                    setCurrentTime(posStr);
                }
                else {
                    seekBar.setProgress(curpos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action)) {
            } else if (ACTION_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * When the menu item does not exist yet, the request is remembered in startProgressWhenReady
     * and onCreateOptionsMenu applies it; otherwise the item's action view becomes the
     * refresh_progress layout.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the action view, restoring the normal item, and drops any remembered request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist, which has to be
     * called before startService; the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Audio301311_PlaylistManager.class);
        saveIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio301311_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds a fresh, unexpanded playlist with the persisted modes and the same id as onCreate,
     * hands it to the manager statically, and passes the four array resource ids so the manager
     * performs the expansion. The reply is PLAYLIST_EXPANDED or an error broadcast. The local
     * variable shadows the field, which is not changed here.
     */
    private void expandPlaylist() {
        Intent expandEntent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Audio301311_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio301311/playlist_784255_710560_301311";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();
        Audio301311_PlaylistManager.setCurrentPlaylist(playlist);
        expandEntent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio301311_track_files);
        expandEntent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio301311_track_titles);
        expandEntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio301311_track_descriptions);
        expandEntent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio301311_track_types);
        expandEntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        expandEntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expandEntent);
        showRefreshAction();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, so row views survive
     * reloads. The list then scrolls to the listIndex saved by savePosition. A pending autoplay
     * plays track 0 when the service is stopped, or paused on another playlist, and the flag is
     * cleared whenever this check runs.
     */
    private void setupRecycler() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio301311);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int firstViewIndex = prefs.getInt("listIndex", 0);
                if (layoutManager!= null) {
                    layoutManager.scrollToPosition(firstViewIndex);
                }
            }

            if (pendingAutoPlay && (playlist != null) && (audioService != null)) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean needToPlay = audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist);
                if (needToPlay) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * maxAge goes to the manager as EXTRA_MAX_AGE_MILLISECS; onCreate passes 0 or
     * PLAYLIST_NORMAL_TIMEOUT, onRestart always the latter.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Audio301311_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(loadIntent);
    }

    /**
     * Reconciles the cache service's entries with the playlist on a background thread; owner is
     * captured at construction and read from that thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio301311 owner;

        CacheSyncTask()
        {
            owner = Audio301311.this;
        }

        /**
         * For each track with a cache entry, a complete entry is marked incomplete when caching is
         * off or its file is missing; with a service, queued entries start downloading when
         * auto-download is on, and PLAYING or STREAMING entries other than the current track
         * become STOPPED. The current track, when the service plays this list, takes PLAYING,
         * STREAMING or PAUSED from the service. isCancelled is checked each pass, so cancel(true)
         * in onStop ends the loop early.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updateView = false;
            if ( (owner.playlist != null) && (owner.cacheService != null)) {
                boolean wantToCache = CacheSettings.isCachingEnabled();
                boolean wantToQueue = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean thisWasPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When another playlist is playing, now_playing is the empty item, so no row
                    // matches as current.
                    AudioItem now_playing = thisWasPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    for (int i = 0; !isCancelled() && (i < trackCount); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrent = item.matches(now_playing);
                        boolean isCached = owner.cacheService.hasItem(url);
                        if (isCached) {
                            CacheItem cacheItem = owner.cacheService.getItem(url);
                            if (cacheItem.complete) {
                                boolean shouldCache = wantToCache && owner.cacheService != null && url != null &&
                                        url.length() > 0 && new File(owner.cacheService.getItemPath(url)).exists();
                                if (!shouldCache) {
                                    owner.cacheService.setItemComplete(url, false);
                                    updateView = true;
                                }
                            }

                            CacheItem.CacheState currentCacheState = cacheItem.state;
                            if (wantToQueue && (currentCacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.cacheService.startDownload(item.uri, false, false);
                                }
                            }
                            else if ((currentCacheState == CacheItem.CacheState.PLAYING) ||
                                    (currentCacheState == CacheItem.CacheState.STREAMING)  ) {

                                boolean sameTrack = thisWasPlaying && isCurrent;
                                if (!sameTrack) {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updateView = true;
                                }
                            }
                        }

                        if (thisWasPlaying && isCurrent) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    updateView = true;
                                }
                                else {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    updateView = true;
                                }
                            }
                            else if (owner.audioService.isPaused()) {
                                owner.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                updateView = true;
                            }
                        }
                    }
                }
                else {
                    int trackCount = owner.playlist.size();
                    for (int i = 0; !isCancelled() && (i < trackCount); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCached = owner.cacheService.hasItem(url);
                        if (isCached) {
                            CacheItem cacheItem = owner.cacheService.getItem(url);
                            if (cacheItem.complete) {
                                boolean cacheIsOK = wantToCache && owner.cacheService != null && url != null && url.length() > 0 &&
                                        new File(owner.cacheService.getItemPath(url)).exists();
                                if (!cacheIsOK) {
                                    owner.cacheService.setItemComplete(url, false);
                                    updateView = true;
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (owner.playlist != null) {
                    ;
                }
            }
            // true when at least one entry changed; onPostExecute casts it back to Boolean.
            return new Boolean(updateView);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Rows are redrawn on the main thread only when something changed and the task was not
            // cancelled.
            Boolean updateView = (Boolean)result;
            if (!isCancelled() && updateView &&(owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /*************************************************************
     * Internal Helper Methods
     *************************************************************/
    private void applyColors(int vibrantColor) {
        // With -1 the accent falls back to the toolbar theme's text colour, and if the theme
        // attribute does not resolve the previous activeColor stays. inactiveColor is a secondary
        // text colour derived from the theme against the accent, or equals the accent when the
        // theme is missing. Transport buttons and time texts take the accent; shuffle and repeat
        // take the inactive colour until updateShuffleIcon and updateRepeatIcon recolour them by
        // mode.
        int accentColor = this.activeColor;
        if (vibrantColor != -1) {
            accentColor = vibrantColor;
        }
        else {
            int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarStyle));
            }
        }

        this.activeColor = accentColor;
        this.inactiveColor = accentColor;

        int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, toolbarStyle), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent; SEQUENTIAL and any other
     * value reset the shuffle drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the repeat drawable in the inactive tint, ALL_TRACKS the same drawable in the
     * accent, and ONE_TRACK the repeat-one drawable in the accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * statusText mirrors the title so onSaveInstanceState can keep it and the receivers can
     * compare it with no_track.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Applies the mode to service, playlist and icon, then persists its enum name under
     * REPEAT_MODE in the AUDIO_PREFS_NAME file, which getRepeatMode and onPrepareOptionsMenu read
     * back. A null or empty label suppresses the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode rptMode, String labelText) {
        if (audioService != null) {
            audioService.setRepeatMode(rptMode);
        }
        if (playlist != null) {
            playlist.repeatMode = rptMode;
        }
        updateRepeatIcon(rptMode);

        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor;
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", rptMode.name());
                editor.commit();
            }
        }

        if ((labelText != null) && (labelText.length() > 0)) {
            showToast(labelText);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the local playlist, and the service list is reshuffled only
     * when its order differs from the local one, so a list already in the local order is left as
     * it is. The enum name is persisted under PLAYLIST_MODE for getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String labelText)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor;
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((labelText != null) && (labelText.length() > 0)) {
            showToast(labelText);
        }
    }

    /**
     * Preferences decide: the stored name, or SEQUENTIAL when none is stored. valueOf throws on a
     * stored name that is not a constant, so the fallbacks to the playlist, the service and
     * SEQUENTIAL apply only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode= Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same rule as getShuffleMode, with the REPEAT_MODE key and OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode= Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Clears the task and pending item at once, then posts the dialog work to the handler, which
     * was created with the activity on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Metadata counts as present only when it is not the very
                    // TrackMetadata.empty() instance, a reference comparison. A non-empty song
                    // title goes below the item title after two line separators, so "News" and
                    // "Live now" give "News", two breaks, "Live now"; the five status lines
                    // (online state, listeners, peak, max, bitrate) are joined with line
                    // separators into trackInfoShoutcast.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String nl = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                         String[] lines = {
                                        metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline),
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners),
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners),
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners),
                                        getString(R.string.metadata_bitrate, metadata.bitrate)
                                    };
                        StringBuilder sb = new StringBuilder(lines[0]);
                        int bound = lines.length;
                        for (int i = 1; i < bound; ++i) {
                            sb.append(nl).append(lines[i]);
                        }
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides those sections,
                    // and the scroll offset restarts at 0 for the new dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Caches the view after its first successful lookup; unlike the title view and seek bar,
     * onStop does not clear this cache.
     */
    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null){
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currTime)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null){
            currentTimeView.setText(currTime);
        }
    }

    /**
     * The guards run in order and each ends with a toast: external storage must be mounted, a
     * playlist must exist, the index must give an item, the item must not be a live stream, and a
     * ringtone needs telephony. Only then is SetRingtoneService started with the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int soundType) {

        final int type = soundType;

        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!mounted) {
            String soundTypeName = getSoundTypeName(type);
            String text = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem != null) {
            boolean isStream = audioItem.type.isLiveStream();
            if (isStream) {
                String typeName = getSoundTypeName(type);
                String msg = getString(R.string.unable_to_set_live_stream, typeName);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // isRingtoneMode is true on devices without telephony; hasTelephony treats a missing
        // TelephonyManager as having it.
        boolean isRingtoneMode = !hasTelephony();
        if (isRingtoneMode && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        String folder = playlist.folder;
        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra(EXTRA_AUDIO_ITEM, audioItem);
        i.putExtra(EXTRA_AUDIO_FOLDER, folder);
        i.putExtra(EXTRA_RINGTONE_TYPE, type);
        startService(i);
    }

    /**
     * Maps the three RingtoneManager types to labels; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String typeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    /**
     * The code and index are stored first because both the rationale dialog and
     * onRequestPermissionsResult read them later. The request code doubles as the STORAGE_FOR_
     * constant, so onRequestPermissionsResult can switch on it. With permission already granted,
     * setAsSound runs at once and the pending fields are reset.
     */
    private void checkStorageAndSetSound(int code, final int index) {

        this.pendingRequestCode = code;
        this.pendingTrackIndex = index;

        boolean needToAskPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;

        if (!needToAskPermission) {
            switch (code) {
                case STORAGE_FOR_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case STORAGE_FOR_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case STORAGE_FOR_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = PENDING_NONE;
            pendingTrackIndex = PENDING_NONE;
            return;
        }

        // When a rationale is due, the system request is sent only after the user accepts the
        // explanation; declining or cancelling clears the pending action.
        boolean needToShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (needToShowRationale) {
            String descrip = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener descripListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio301311.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;

                        default:
                            pendingRequestCode = PENDING_NONE;
                            pendingTrackIndex = PENDING_NONE;
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = PENDING_NONE;
                    pendingTrackIndex = PENDING_NONE;
                }
            };
            showPermissionDialog(descrip, descripListener, cancelListener);
        }
        else {
            ActivityCompat.requestPermissions(Audio301311.this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
        }
    }

    /**
     * Pause shows only when playback is on and the service plays this playlist, otherwise play
     * shows; when both buttons exist exactly one of them is visible.
     */
    private void updatePlayPauseVisibility(boolean autoPlay) {

        boolean showPause = autoPlay && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null){
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null){
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True for any non-null URL other than lastBadHtml; null is never new.
     */
    private boolean isNewHtml(String basicUrl) {
        return (basicUrl != null) && !basicUrl.equals(lastBadHtml);
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, appends the URI for URL
     * items, and wraps a non-empty result in listening_to. For example, title "Song", artist "Band" and
     * year "1999" give "Song (Band, 1999)". With no title, the URI alone is used.
     */
    private String formatTrackLabel(AudioItem audioItem) {

        String trackLabel = "";
        if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0)) {
            trackLabel = audioItem.title;
            String artistLabel = audioItem.artist;
            String albumLabel = audioItem.album;
            String yearLabel = audioItem.year;

            boolean hasArtistLabel = (artistLabel != null) && (artistLabel.length() > 0);
            boolean hasAlbumLabel = (albumLabel != null) && (albumLabel.length() > 0);
            boolean hasYearLabel = (yearLabel != null) && (yearLabel.length() > 0);
            // With only an album, title "Song" and album "LP" give "Song (LP)".
            if (hasArtistLabel || hasAlbumLabel || hasYearLabel) {
                trackLabel += " (";
                if (hasArtistLabel) {
                    trackLabel += artistLabel;
                    if (hasAlbumLabel) {
                        trackLabel += ", " + albumLabel;
                    }
                    if (hasYearLabel) {
                        trackLabel += ", " + yearLabel;
                    }
                }
                else if (hasAlbumLabel) {
                    trackLabel += albumLabel;
                    if (hasYearLabel) {
                        trackLabel += ", " + yearLabel;
                    }
                } else if (hasYearLabel) {
                    trackLabel += yearLabel;
                }
                trackLabel += ")";
            }

            if (audioItem.isRemote()) {
                if (trackLabel.length() > 0) {
                    trackLabel += " ";
                }
                trackLabel += audioItem.uri;
            }

        }
        else {
            if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                trackLabel = audioItem.uri;
            }
        }

        final String msgText = trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";

        return msgText;
    }

    /**
     * Below API 23 there is no runtime check for this access, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean needToCheckSettings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        boolean hasWriteSettingsPermission = true;
        if (needToCheckSettings) {
            hasWriteSettingsPermission = Settings.System.canWrite(this);
        }
        return hasWriteSettingsPermission;
    }

    /**
     * Stores the pending action, then explains the need; on OK the system's write-settings screen
     * opens for this package and its result returns to onActivityResult under
     * WRITE_PERMS_REQUEST_CODE. Any other button, or a cancel, clears the pending action.
     */
    private void requestWriteSettings(int permReqCode, int soundSource) {

        this.pendingRequestCode = permReqCode;
        this.pendingTrackIndex = soundSource;

        String descrip = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener descripListener = new DialogInterface.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev710560.app784255");
                        intent.setData(uri);
                        startActivityForResult(intent, WRITE_PERMS_REQUEST_CODE);
                        break;

                    default:
                        pendingRequestCode = PENDING_NONE;
                        pendingTrackIndex = PENDING_NONE;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = PENDING_NONE;
                pendingTrackIndex = PENDING_NONE;
            }
        };
        showPermissionDialog(descrip, descripListener, cancelListener);
    }

    /**
     * After the settings screen, the pending sound action resumes with the storage check only if
     * access is now granted and both pending values are set; without access they are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_PERMS_REQUEST_CODE) {
            boolean hasWriteSettingsPermission = canWriteSettings();
            if (hasWriteSettingsPermission) {
                if ((pendingRequestCode != PENDING_NONE) && (pendingTrackIndex != PENDING_NONE)) {
                    checkStorageAndSetSound(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = PENDING_NONE;
                pendingTrackIndex = PENDING_NONE;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One Toast is reused, so a new mode message replaces the text on screen instead of queueing
     * behind an earlier toast.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Audio301311.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same listener serves OK and Cancel; it tells them apart by the button constant it
     * receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * True when the phone type is anything but PHONE_TYPE_NONE, and also when no TelephonyManager
     * is available.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Continues the action started by checkStorageAndSetSound, using the stored track index; an
     * empty result array leaves the action undone, and unknown codes go to the superclass. The
     * pending fields are cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case STORAGE_FOR_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case STORAGE_FOR_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case STORAGE_FOR_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = PENDING_NONE;
        pendingTrackIndex = PENDING_NONE;
    }

    /*******************************************
	 * Fields
	 *******************************************/

    private static final String ACTION_BASE = "com.mivorio.dev710560.app784255";
    /**
     * Action and extra strings must match exactly the ones used by AudioService,
     * AudioCacheService, SetRingtoneService and the playlist manager, since intents and broadcasts
     * are matched on these strings.
     */
    private static final String ACTION_START =ACTION_BASE + ".audio.action.START";

    private static final java.lang.String EXTRA_BASE = "com.mivorio.dev710560.app784255";
    private static final java.lang.String EXTRA_PLAYER_TYPE = EXTRA_BASE + ".extra.PLAYER_TYPE";
    private static final java.lang.String EXTRA_TRACK_INDEX = EXTRA_BASE + ".extra.TRACK_INDEX";
    /**
     * The only player type this screen puts in its intents.
     */
    private static final int PLAYER_TYPE_STREAM = 0;

    private static final String ACTION_STATE_CHANGED = ACTION_BASE + ".broadcast.STATE_CHANGED";
    private static final String ACTION_POSITION_CHANGED = ACTION_BASE + ".broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = ACTION_BASE + ".broadcast.TRACK_CHANGED";
    private static final String ACTION_ERROR = ACTION_BASE + ".broadcast.ERROR";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = ACTION_BASE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";

    /**
     * Ids for the managed dialogs handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static final java.lang.String EXTRA_STATE                   = EXTRA_BASE + ".extra.STATE";
    private static final java.lang.String EXTRA_SEEK_POSITION           = EXTRA_BASE + ".extra.SEEK_POSITION";
    private static final java.lang.String EXTRA_NOW_PLAYING_TEXT        = EXTRA_BASE + ".extra.NOW_PLAYING_TEXT";
    private static final java.lang.String EXTRA_ERROR_MESSAGE           = EXTRA_BASE + ".extra.ERROR_MESSAGE";

    private static final String ACTION_CACHE_DOWNLOAD = ACTION_BASE + ".AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = ACTION_BASE + ".AudioCache.action.DELETE";
    private static final java.lang.String EXTRA_FROM_URI = EXTRA_BASE + ".extra.FROM_URI";
    private static final java.lang.String EXTRA_AUTOPLAY = EXTRA_BASE + ".extra.AUTOPLAY";

    private static final String ACTION_RINGTONE_SET = ACTION_BASE + ".SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = ACTION_BASE + ".SetRingtoneService.ERROR";
    private static final java.lang.String EXTRA_AUDIO_ITEM = EXTRA_BASE + ".SetRingtoneService.AUDIO_ITEM";
    private static final java.lang.String EXTRA_AUDIO_FOLDER = EXTRA_BASE + ".SetRingtoneService.AUDIO_FOLDER";
    private static final java.lang.String EXTRA_RINGTONE_TYPE = EXTRA_BASE + ".SetRingtoneService.RINGTONE_TYPE";

    private static final String ACTION_PLAYLIST_LOAD = ACTION_BASE + ".Audio301311.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_SAVE = ACTION_BASE + ".Audio301311.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_EXPAND = ACTION_BASE + ".Audio301311.PlaylistManager.action.EXPAND";

    private static final String ACTION_PLAYLIST_LOADED = ACTION_BASE + ".Audio301311.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE + ".Audio301311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_BASE + ".Audio301311.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE + ".Audio301311.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = ACTION_BASE + ".Audio301311.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS = EXTRA_BASE + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_BASE + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String AUDIO_PREFS_NAME = ACTION_BASE + ".AudioActivity";


    /**
     * PENDING_NONE marks no sound action waiting; the STORAGE_FOR_ codes double as runtime
     * permission request codes, and WRITE_PERMS_REQUEST_CODE is the activity-result code for the
     * settings screen.
     */
    private static final int PENDING_NONE = -1;
    private static final int STORAGE_FOR_RINGTONE = 1;
    private static final int STORAGE_FOR_NOTIFICATION = 2;
    private static final int STORAGE_FOR_ALARM = 3;
    private static final int WRITE_PERMS_REQUEST_CODE = 50;
    /**
     * Context-menu group ids select the action, while each item's id carries the track index.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_CACHE_TRACK_FOR_PLAYBACK = 11;
    private static final int GROUP_CACHE_TRACK = 12;
    private static final int GROUP_CANCEL_CACHE = 13;
    private static final int GROUP_PLAY_NOW = 14;
    private static final int GROUP_PLAY_TRACK = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_INVALIDATE_CACHE = 18;
    private static final int GROUP_DELETE_CACHED_TRACK = 19;

    /**
     * 1000 * 60 * 60 is 3,600,000 in int arithmetic, and the final multiplication by 24L makes it
     * 86,400,000 as a long.
     */
    private static final long MILLISECS_PER_DAY     = 1000 * 60 * 60 * 24L;

    private static final long PLAYLIST_NORMAL_TIMEOUT = 1 * MILLISECS_PER_DAY;


    /**
     * Passed to FallbackNames.getName to build share text when no track label exists.
     */
    int fallbackLabelId = -1;
    /**
     * Null whenever the current menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;

    protected LinearLayoutManager layoutManager;

    private int pendingRequestCode = PENDING_NONE;
    private int pendingTrackIndex = PENDING_NONE;

    private String statusText;

    /**
     * The track-info dialog's view and the values it shows; all but the view are saved in the
     * instance bundle.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; set before the progress dialog is shown and
     * cleared by showTrackInfo, cancellation or onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Compared in isNewHtml; volatile, so a write made on any thread is seen by reads on the main
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * The running lookup, cancelled from the progress dialog and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;

    private boolean needRefreshAction;
    private boolean playlistExpandable;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Name of the JSON file used to save and restore the playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio301311_playlist.json";
    /**
     * The list shown by the adapter; after onServiceConnected it may be the very instance the
     * service holds.
     */
    private Playlist playlist;
    private int toolbarColor;

    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    private Toast toast = null;

    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private PlayerType playerType = PlayerType.STREAM;
    private boolean pendingAutoPlay;

    /**
     * Each blinker tick flips blinkOn and shows or hides the current-time view, which produces the
     * flashing time while paused; stopping it leaves whatever the last tick set, so callers set
     * the view VISIBLE after stop().
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBindRequested is set when bindService is called and serviceBound when the connection
     * arrives; onStart, playTrack and onStop consult them.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheLoader pendingCacheLoad;

    /**
     * Context-menu switches read by onCreateTrackMenu and onContextItemSelected; only share starts
     * enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    private boolean configChanging;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The current orientation, as reported by
     * {@link android.view.Display#getRotation()}, or -1 if it is not known.
     */
    private int lastRotation = -1;

	/**
	 * Static, so one ParentChecker is shared by all instances of this activity.
	 */
	private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

	private static boolean enabled = true;
	
}
