/*
 * Shows the likes and reviews of one media item and lets the user add a typed or a recorded voice
 * review. onResume reads the MediaInfo from the intent, loadReviews merges its reviews with
 * locally saved ones, and refreshView fills the header counts and the ReviewListAdapter list.
 * While the screen is visible, onChange from MediaDataStore swaps in the updated MediaInfo. New
 * reviews are shown and stored locally at once and, for MOMENT media, also sent through
 * AppManager. Recording and playback share one wake lock and the isRecording flag, and each checks
 * the other before starting or releasing.
 */
package com.zallato.hd.gallery.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.makeramen.RoundedImageView;
import com.zallato.hd.gallery.GalleryApp;
import com.zallato.hd.gallery.R;
import com.zallato.hd.gallery.util.BlankStrings;
import com.zallato.hd.gallery.util.CollectionUtils;
import com.zallato.hd.gallery.data.ChangeListener;
import com.zallato.hd.gallery.data.MediaDataStore;
import com.zallato.hd.gallery.log.AudioPlayer;
import com.zallato.hd.gallery.log.AudioRecorder;
import com.zallato.hd.gallery.log.CommonUtils;
import com.zallato.hd.gallery.log.Comparators;
import com.zallato.hd.gallery.log.DataStore;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.entity.AudioMetaData;
import com.zallato.hd.gallery.entity.Author;
import com.zallato.hd.gallery.entity.MediaInfo;
import com.zallato.hd.gallery.entity.Review;
import com.zallato.hd.gallery.entity.UploadInfo;
import com.zallato.hd.gallery.entity.UploadMomentInfo;
import com.zallato.hd.gallery.network.request.CreateReviewForMomentRequest;
import com.zallato.hd.gallery.network.service.AppManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommentActivity extends BaseActivity implements ChangeListener {
    private SharedPreferences preferences;

    /**
     * Full wake lock held while recording or playing audio. acquireWakeLock and releaseWakeLock
     * check isHeld, so repeated calls from both features never stack references on it.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an account the screen hands over to PhotoActivity and finishes, so the views,
        // handler and stores below stay unset. Because finish is called inside onCreate, Android
        // skips the later lifecycle callbacks that would use them.
        if (!CommonUtils.isAccountPresent()) {
            startActivity(new Intent(this, PhotoActivity.class));
            finish();
        } else {
            setContentView(R.layout.activity_comment);
            initViews();
            handler = new Handler();
            reviewRepository = GalleryApp.getInstance().getDataStore();
            preferences = GalleryApp.getInstance().getPreferences();
            wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, "comment");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseWakeLock();
        MediaDataStore.getInstance().removeListener(this);
        stopAudio();

        // Leaving the screen mid-recording discards the take: the recorder stops, the volume
        // polling loop ends and the normal button row returns, but nothing is sent or stored.
        if (isRecording.get()) {
            AudioRecorder.stop();
            microphoneVolumeIcon.setVisibility(View.GONE);
            handler.removeCallbacks(volumeRunnable);
            normalLayout.setVisibility(View.VISIBLE);
            speakingLayout.setVisibility(View.GONE);
            isRecording.set(false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume reads getIntent(), so the newest intent must be stored here or a reused
        // activity would keep showing the old media; its extras are newer than any onChange copy.
        this.setIntent(intent);
        // Clearing the flag lets the following onResume load the MediaInfo from this new intent
        // instead of keeping one delivered earlier by onChange.
        mediaChanged = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MediaDataStore.getInstance().addListener(this);
        Bundle data = getIntent().getExtras();
        // After onChange has installed fresher media, mediaChanged stays true, so returning to the
        // screen does not replace it with the stale serialized copy from the intent.
        if (data != null && !mediaChanged) {
            mediaInfo = (MediaInfo) data.getSerializable("bundle_key_media_info");
            loadReviews();
        }
    }

    /**
     * Builds the displayed list from the media's own reviews, then appends each locally stored
     * review for the same moment that isReviewShown does not already find among them.
     * addLocalReview stores the moment id in Review.id, which is why the id is compared with
     * momentId. The merged list is sorted with ReviewComparator before the view is refreshed.
     */
    private void loadReviews() {
        if (mediaInfo != null && mediaInfo.reviews != null) {
            reviews = new ArrayList<Review>(Arrays.asList(mediaInfo.reviews));
        } else {
            reviews = new ArrayList();
        }

        List<Review> allReviews = reviewRepository.getReviews();
        for (Review rev : allReviews) {
            if (rev.id == mediaInfo.momentId && !isReviewShown(rev)) {
                reviews.add(rev);
            }
        }

        if (!CollectionUtils.isEmpty(reviews)) {
            Collections.sort(reviews, new Comparators.ReviewComparator());
        }
        refreshView();
    }

    /**
     * A local review counts as already shown when a listed review has the same non-empty body. For
     * a local audio review, it also counts when the first run of 32 letters or digits in a listed
     * review's audio src equals CommonUtils.genFileMd5Key of the local file. sendReview uploads
     * audio with that same key in its body, so a server copy of the user's own recording is
     * matched to the local copy.
     */
    private boolean isReviewShown(Review review) {
        String text = review.body;
        AudioMetaData audio = review.audio;
        String audioLocalPath = null;
        if (audio != null) {
            audioLocalPath = audio.localPath;
        }
        Logger.log("GALLERY:CommentActivity", "content:" + text + ",localPath:" + audioLocalPath);

        for (Review rev : reviews) {
            if (!TextUtils.isEmpty(text) && text.equals(rev.body)) {
                return true;
            } else if (!TextUtils.isEmpty(audioLocalPath) && rev.audio != null && !TextUtils.isEmpty(rev.audio.src)) {
                Pattern pattern = Pattern.compile("[a-z0-9A-Z]{32}");
                Matcher matcher = pattern.matcher(rev.audio.src);
                String audioMd5 = null;
                if (matcher.find()) {
                    audioMd5 = matcher.group(0);
                }
                Logger.log("GALLERY:CommentActivity", "filename:" + audioMd5);
                if (audioMd5 != null && audioMd5.equals(CommonUtils.genFileMd5Key(audioLocalPath))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onChange() {
        // Set before the lookup, so a later onResume keeps whatever media this callback installs
        // rather than re-reading the intent.
        mediaChanged = true;
        List<MediaInfo> medias = MediaDataStore.getInstance().getCurrentMedias();
        // indexOf relies on MediaInfo's equals to find the shown item in the current list. When it
        // is absent (index -1), the shown media and reviews stay as they are.
        int index = medias.indexOf(mediaInfo);
        if (index >= 0) {
            mediaInfo = medias.get(index);
            loadReviews();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.translate_out);
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.comment_back_button);
        backButton.setFocusable(true);
        backButton.setClickable(true);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentActivity.this.finish();
            }
        });

        //点赞
        favourIcon = (ImageView) findViewById(R.id.comment_favour_icon);
        favourIcon.setImageResource(R.drawable.comment_favour_icon_unfocus);
        favourNum = (TextView) findViewById(R.id.comment_favour_num);
        favourAvatarLayout = (LinearLayout) findViewById(R.id.comment_favour_author);

        //上下翻页按钮
        listTopButton = (ImageView) findViewById(R.id.comment_list_top_button);
        listTopButton.setImageResource(R.drawable.btn_comment_top_selector);
        listBottomButton = (ImageView) findViewById(R.id.comment_list_bottom_button);
        listBottomButton.setImageResource(R.drawable.btn_comment_bottom_selector);
        listTopButton.setFocusable(true);
        listTopButton.setClickable(true);
        listTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press scrolls one row past the edge of the visible range: up from the first
                // visible position, down from the last.
                int position = commentList.getFirstVisiblePosition();
                commentList.smoothScrollToPosition(position - 1);
            }
        });
        listBottomButton.setFocusable(true);
        listBottomButton.setClickable(true);
        listBottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = commentList.getLastVisiblePosition();
                commentList.smoothScrollToPosition(position + 1);
            }
        });

        //评论
        commentList = (ListView) findViewById(R.id.comment_list);
        commentAdapter = new ReviewListAdapter();
        // Runs on every notifyDataSetChanged from refreshView. An empty list disables both scroll
        // buttons at once. Otherwise the buttons are enabled and then rechecked after layout by
        // updateScrollButtons.
        commentAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (commentAdapter.getCount() == 0) {
                    listTopButton.setEnabled(false);
                    listBottomButton.setEnabled(false);
                } else {
                    listTopButton.setEnabled(true);
                    listBottomButton.setEnabled(true);
                    updateScrollButtons(commentList);
                }
            }
        });
        commentList.setAdapter(commentAdapter);
        commentIcon = (ImageView) findViewById(R.id.comment_comment_icon);
        commentIcon.setImageResource(R.drawable.commnet_comment_icon_unfocus);
        commentNum = (TextView) findViewById(R.id.comment_comment_num);

        //正常编辑
        normalLayout = (LinearLayout) findViewById(R.id.comment_normal);
        normalLayout.setVisibility(View.VISIBLE);
        speakingLayout = (LinearLayout) findViewById(R.id.comment_speaking);
        speakingLayout.setVisibility(View.GONE);
        speakButton = (Button) findViewById(R.id.comment_speak);
        speakButton.setText(R.string.comment_start_speak);
        speakButton.setBackgroundResource(R.drawable.btn_comment_bg_default);
        speakButton.setFocusable(true);
        speakButton.setClickable(true);

        isRecording = new AtomicBoolean(false);
        speakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before AudioRecorder.start so that a failed start can roll it
                // back together with the wake lock. Presses while already recording are ignored.
                if (!isRecording.get()) {
                    acquireWakeLock();
                    isRecording.set(true);
                    if (!AudioRecorder.start(context)) {
                        isRecording.set(false);
                        releaseWakeLock();
                        return;
                    }
                    microphoneVolumeIcon.setVisibility(View.VISIBLE);
                    // Starts the self-rescheduling updateVolumeIcon loop, which keeps running
                    // until cancel, send or onStop removes volumeRunnable.
                    handler.post(volumeRunnable);
                    normalLayout.setVisibility(View.GONE);
                    speakingLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        inputButton = (Button) findViewById(R.id.comment_input);
        inputButton.setText(R.string.comment_input);
        inputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputDialog();
            }
        });

        //语音编辑
        cancelButton = (Button) findViewById(R.id.comment_cancel);
        cancelButton.setText(R.string.comment_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRecording.get()) {
                    AudioRecorder.stop();
                    microphoneVolumeIcon.setVisibility(View.GONE);
                    handler.removeCallbacks(volumeRunnable);
                    normalLayout.setVisibility(View.VISIBLE);
                    speakingLayout.setVisibility(View.GONE);
                    isRecording.set(false);
                    releaseWakeLock();
                }
            }
        });
        sendButton = (Button) findViewById(R.id.comment_send);
        sendButton.setText(R.string.comment_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRecording.get()) {
                    // The recorder is stopped before its output path is read, so the finished file
                    // is what gets uploaded and stored. Only MOMENT media goes to the server;
                    // every media type gets the local review.
                    AudioRecorder.stop();
                    microphoneVolumeIcon.setVisibility(View.GONE);
                    handler.removeCallbacks(volumeRunnable);

                    if (mediaInfo.type == MediaInfo.MediaType.MOMENT) {
                        sendReview(null, AudioRecorder.getOutputPath());
                    }
                    addLocalReview(null, AudioRecorder.getOutputPath());
                    normalLayout.setVisibility(View.VISIBLE);
                    speakingLayout.setVisibility(View.GONE);
                    isRecording.set(false);
                    releaseWakeLock();
                }
            }
        });

        //录音时自定义麦克风图标
        microphoneVolumeIcon = (ImageView) findViewById(R.id.comment_microphone_volume);
        microphoneVolumeIcon.setVisibility(View.GONE);

        volumeRunnable = new Runnable() {
            @Override
            public void run() {
                updateVolumeIcon();
            }
        };
    }

    /**
     * Waits 100 ms so the list has laid out the new rows, then estimates the content height as row
     * count times the first child's height. Example: 5 rows of 80 px give 400 px, which fits a 480
     * px list, so both buttons are disabled; 7 rows give 560 px and enable them. If no child is
     * laid out yet, the buttons keep their current state.
     */
    private void updateScrollButtons(final ListView view) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (view != null && view.getChildCount() > 0) {
                    int listHeight = view.getHeight();
                    int itemHeight = view.getChildAt(0).getHeight();
                    int count = view.getCount();
                    if (count * itemHeight <= listHeight) {
                        listTopButton.setEnabled(false);
                        listBottomButton.setEnabled(false);
                    } else {
                        listTopButton.setEnabled(true);
                        listBottomButton.setEnabled(true);
                    }
                }
            }
        }, 100);
    }

    /**
     * Scales the recorder's peak amplitude down by amplitudeDivisor, converts it to decibels with
     * 20·log10, and picks one of six icons from every 4 dB step. Example: 3000 / 600 = 5,
     * 20·log10(5) ≈ 13.98 gives 13, and 13 / 4 = 3 selects microphone_volume_4. A scaled value of
     * 0 or 1 gives 0 dB and the first icon, as does any level above 5.
     */
    private void updateVolumeIcon() {
        int maxAmplitude = AudioRecorder.getMaxAmplitude() / amplitudeDivisor;
        int decibels = 0;
        if (maxAmplitude > 1) {
            decibels = (int) (20 * Math.log10(maxAmplitude));
        }

        System.out.println("分贝值：" + decibels + "     " + Math.log10(maxAmplitude));
        int volumeLevel = decibels / 4;
        switch (volumeLevel) {
            case 0:
                microphoneVolumeIcon.setImageResource(R.drawable.microphone_volume_1);
                break;
            case 1:
                microphoneVolumeIcon.setImageResource(R.drawable.microphone_volume_2);
                break;
            case 2:
                microphoneVolumeIcon.setImageResource(R.drawable.microphone_volume_3);
                break;
            case 3:
                microphoneVolumeIcon.setImageResource(R.drawable.microphone_volume_4);
                break;
            case 4:
                microphoneVolumeIcon.setImageResource(R.drawable.microphone_volume_5);
                break;
            case 5:
                microphoneVolumeIcon.setImageResource(R.drawable.microphone_volume_6);
                break;
            default:
                microphoneVolumeIcon.setImageResource(R.drawable.microphone_volume_1);
                break;
        }
        // Reschedules itself every volumeRefreshDelay ms. The loop ends only through
        // handler.removeCallbacks(volumeRunnable).
        handler.postDelayed(volumeRunnable, volumeRefreshDelay);
    }

    private void showInputDialog() {
        final Dialog dialog = new Dialog(this, R.style.Dialog_NoTitle);
        dialog.setContentView(R.layout.dialog_comment_review_edit);
        final EditText editText = (EditText) dialog.findViewById(R.id.review_edit_text);
        Button cancel = (Button) dialog.findViewById(R.id.review_cancel_button);
        Button send = (Button) dialog.findViewById(R.id.review_send_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is URL-encoded before the empty check and is kept encoded in the
                // Review. getView decodes it again for display.
                String txt = CommonUtils.urlEncode(editText.getText().toString());
                if (TextUtils.isEmpty(txt)) {
                    Toast.makeText(CommentActivity.this, R.string.check_notnull, Toast.LENGTH_SHORT).show();
                } else {
                    if (mediaInfo.type == MediaInfo.MediaType.MOMENT) {
                        sendReview(txt, null);
                    }

                    addLocalReview(txt, null);
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Rebuilds the header from mediaInfo: a like count with one round avatar per non-null liker,
     * and the review count. It then notifies the adapter so the list and scroll buttons follow.
     * Nothing happens while mediaInfo is null.
     */
    private void refreshView() {
        if (mediaInfo != null) {
            //按钮
            speakButton.setVisibility(View.VISIBLE);
            speakButton.setText(R.string.comment_start_speak);
            speakButton.setTextColor(getResources().getColor(R.color.black));
            inputButton.setText(R.string.comment_input);

            //点赞
            favourAvatarLayout.removeAllViews();
            if (mediaInfo.momentLike != null && mediaInfo.momentLike.length > 0) {
                String numText = mediaInfo.momentLike.length + getResources().getString(R.string.comment_favour_num);
                favourNum.setText(numText);
                favourIcon.setImageResource(R.drawable.comment_favour_icon_focus);
                Author author = null;
                for (int i = 0; i < mediaInfo.momentLike.length; i++) {
                    final RoundedImageView frameAvatar = new RoundedImageView(context);
                    author = mediaInfo.momentLike[i];
                    if (author != null) {
                        String avatarUrl = author.avatar;
                        if (avatarUrl != null && !avatarUrl.equals("")) {
                            ImageLoader.getInstance().displayImage(avatarUrl, frameAvatar, GalleryApp.getInstance().getCacheManager().getImageOptions(), new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    frameAvatar.setImageResource(R.drawable.ic_default_portrait);
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                }
                            });
                        } else {
                            // Without an avatar URL, the current user gets ic_zallato and everyone
                            // else gets the default portrait.
                            if (mediaInfo.momentLike[i].username.equals(GalleryApp.getInstance().getAccount().getUsername())) {
                                frameAvatar.setImageResource(R.drawable.ic_zallato);
                            } else {
                                frameAvatar.setImageResource(R.drawable.ic_default_portrait);
                            }
                        }
                        int size = getResources().getDimensionPixelSize(R.dimen.round_head_portrait_small_size);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                        params.setMargins(10, 0, 10, 0);
                        frameAvatar.setLayoutParams(params);
                        frameAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        frameAvatar.setCornerRadius(30f);
                        frameAvatar.setBorderWidth(2f);
                        frameAvatar.setBorderColor(getResources().getColor(R.color.white));
                        frameAvatar.setOval(true);
                        favourAvatarLayout.addView(frameAvatar);
                    }
                }
            } else {
                favourNum.setText("0" + getResources().getString(R.string.comment_favour_num));
                favourIcon.setImageResource(R.drawable.comment_favour_icon_unfocus);
            }
            // If every liker entry was null, no avatar was added, so the count falls back to zero
            // even though momentLike was non-empty.
            if (favourAvatarLayout.getChildCount() == 0) {
                favourNum.setText("0" + getResources().getString(R.string.comment_favour_num));
                favourIcon.setImageResource(R.drawable.comment_favour_icon_unfocus);
            }
            //评论
            if (reviews != null && reviews.size() > 0) {
                String numText = reviews.size() + getResources().getString(R.string.comment_comment_num);
                commentNum.setText(numText);
                commentIcon.setImageResource(R.drawable.comment_comment_icon_focus);
            } else {
                commentNum.setText("0" + getResources().getString(R.string.comment_comment_num));
                commentIcon.setImageResource(R.drawable.commnet_comment_icon_unfocus);
            }
            commentAdapter.notifyDataSetChanged();
            if (reviews != null && reviews.size() > 0) {
                // New local reviews are inserted at index 0, so jumping to the first row shows the
                // latest addition.
                commentList.setSelection(0);
            }
        }
    }

    /**
     * Text takes precedence over a recording; if both are blank, or mediaInfo or its media is
     * null, nothing is sent. Text goes out as a CreateReviewForMomentRequest. A recording becomes
     * a single audio upload whose body carries the moment id and the file key that isReviewShown
     * later matches against the server src.
     */
    public void sendReview(String txt, String recordPath) {
        if (mediaInfo != null && mediaInfo.media != null) {
            if (!BlankStrings.isBlank(txt)) {
                AppManager.getInstance(context).action(new AppManager.Cmd(AppManager.CMD_RETROFIT_SPICE_REQUEST, new CreateReviewForMomentRequest(mediaInfo.momentId, txt)));
            } else if (!BlankStrings.isBlank(recordPath)) {
                UploadMomentInfo uploadMomentInfo = new UploadMomentInfo();
                List<UploadInfo> uploadInfoList = new ArrayList<UploadInfo>();
                //录音
                uploadInfoList.add(new UploadInfo(recordPath, UploadInfo.MEDIA_TYPE_AUDIO_COMMENT));

                uploadMomentInfo.mUploadInfoList = uploadInfoList;
                uploadMomentInfo.mLastBodyStr = "mid=" + mediaInfo.momentId + "&" + "audio=" + CommonUtils.genFileMd5Key(recordPath);
                //声音类型
                uploadMomentInfo.mUploadMomentType = UploadMomentInfo.UPLOAD_COMMENT_TYPE_AUDIO;

                //上传语音
                AppManager.getInstance(context).action(new AppManager.Cmd(AppManager.CMD_UPLOAD_FILE_REQUEST, uploadMomentInfo));
            }
        }
    }

    /**
     * time is in epoch seconds, like Review.created. Examples: a delta of 0 shows as 1 second, 45
     * stays seconds, 150 becomes 2 minutes, 7200 becomes 2 hours and 90000 becomes 1 day, because
     * each step uses integer division.
     */
    private String formatTimeAgo(long time) {
        long now = new Date().getTime() / 1000;
        long delta = now - time;
        if (delta == 0) {
            return "1" + getResources().getString(R.string.comment_second);
        }
        if (delta < 60) {
            return delta + getResources().getString(R.string.comment_second);
        }
        if (delta >= 60 && delta < 3600) {
            return delta / 60 + getResources().getString(R.string.comment_minute);
        }
        if (delta >= 3600 && delta < 86400) {
            return delta / 3600 + getResources().getString(R.string.comment_hour);
        }
        return delta / 86400 + getResources().getString(R.string.comment_day);
    }

    /**
     * Callers pass exactly one non-blank argument: typed text or the recorder's output path. The
     * review is shown at once at the top of the list and saved to the DataStore, which loadReviews
     * reads back on later visits.
     */
    private void addLocalReview(String content, String localPath) {
        if (mediaInfo == null) {
            return;
        }

        Review review = new Review();
        Author author = new Author();
        author.username = GalleryApp.getInstance().getAccount().getUsername();
        author.setDisplayName(GalleryApp.getInstance().getAccount().getDisplayName());

        if (!BlankStrings.isBlank(content)) {
            review.user = author;
            review.body = content;
            review.created = new Date().getTime() / 1000;
            review.id = mediaInfo.momentId;
        } else if (!BlankStrings.isBlank(localPath)) {
            review.user = author;
            review.body = null;
            AudioMetaData audioMetaData = new AudioMetaData();
            audioMetaData.localPath = localPath;
            // A recording that reports a duration of 0 is stored as 1, so the row never shows a
            // zero-second clip.
            audioMetaData.duration = AudioRecorder.getDuration() == 0 ? 1 : (int) AudioRecorder.getDuration();
            review.audio = audioMetaData;
            review.created = new Date().getTime() / 1000;
            review.id = mediaInfo.momentId;
        }

        if (reviews == null) {
            reviews = new ArrayList<Review>();
        }
        reviews.add(0, review);
        refreshView();

        //保存
        reviewRepository.saveReview(review);
        // PREBUILT media is never sent to the server, so the review is also appended to the
        // media's own reviews array and persisted with saveAll.
        if (mediaInfo.type == MediaInfo.MediaType.PREBUILT) {
            if (org.apache.commons.lang3.ArrayUtils.isEmpty(mediaInfo.reviews)) {
                mediaInfo.reviews = new Review[1];
                mediaInfo.reviews[0] = review;
            } else {
                mediaInfo.reviews = org.apache.commons.lang3.ArrayUtils.add(mediaInfo.reviews, review);
            }
            mediaInfo.saveAll();
        }
    }

    /**
     * Resets any running row animation to its first frame before switching tracks. It then plays
     * the new path and stops through stopAudio on completion. The icon's drawable must be an
     * AnimationDrawable, which getView guarantees by setting voice_play_anim on audio rows. Any
     * failure is only printed.
     */
    private void playAudio(String path, ImageView icon) {
        try {
            acquireWakeLock();

            if (playingAnimation != null && playingAnimation.isRunning()) {
                playingAnimation.stop();
                playingAnimation.selectDrawable(0);
            }

            playingPath = path;
            AudioPlayer.play(playingPath);

            AudioPlayer.setCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopAudio();
                }
            });
            playingAnimation = (AnimationDrawable) icon.getDrawable();
            playingAnimation.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopAudio() {
        try {
            // playingPath is cleared first, so the next row click is treated as a fresh play. The
            // finally block releases the wake lock even when stopping throws, unless a recording
            // still holds it.
            playingPath = null;
            if (AudioPlayer.isPlaying()) {
                AudioPlayer.stop();
            }
            if (playingAnimation != null && playingAnimation.isRunning()) {
                playingAnimation.stop();
                playingAnimation.selectDrawable(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!isRecording.get()) {
                releaseWakeLock();
            }
        }
    }

    private void acquireWakeLock() {
        try {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows are disabled for list selection, so taps on audio reviews are handled only by the click
     * listener that getView puts on each row's comment_bg.
     */
    private class ReviewListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return reviews == null ? 0 : reviews.size();
        }

        @Override
        public Object getItem(int position) {
            return reviews == null ? null : reviews.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every branch below sets visibility, images and clickability
            // explicitly instead of relying on the inflated defaults.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_comment, null);
            }
            final ImageView userIcon = (ImageView) convertView.findViewById(R.id.user_icon);
            final LinearLayout commentBg = (LinearLayout) convertView.findViewById(R.id.comment_bg);
            TextView userName = (TextView) convertView.findViewById(R.id.user_name);
            TextView messageTime = (TextView) convertView.findViewById(R.id.message_time);
            TextView textComment = (TextView) convertView.findViewById(R.id.text_comment);
            final ImageView audioComment = (ImageView) convertView.findViewById(R.id.audio_comment);
            TextView audioLength = (TextView) convertView.findViewById(R.id.audio_length);
            View audioFill = convertView.findViewById(R.id.audio_fill);
            TextView voiceLength = (TextView) convertView.findViewById(R.id.voice_length);
            ImageView voiceVolume = (ImageView) convertView.findViewById(R.id.voice_icon);

            if (reviews == null || position < 0 || position >= reviews.size()) {
                return convertView;
            }

            try {
                int dataSize = reviews.size();
                if (position < dataSize) {
                    String userIconUrl = reviews.get(position).user.avatar;
                    if (userIconUrl != null && !userIconUrl.equals("")) {
                        ImageLoader.getInstance().displayImage(userIconUrl, userIcon, GalleryApp.getInstance().getCacheManager().getImageOptions(), new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                userIcon.setImageResource(R.drawable.ic_default_portrait);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                            }
                        });
                    } else {
                        if (reviews.get(position).user.username.equals(GalleryApp.getInstance().getAccount().getUsername())) {
                            userIcon.setImageResource(R.drawable.ic_zallato);
                        } else {
                            userIcon.setImageResource(R.drawable.ic_default_portrait);
                        }
                    }

                    userName.setText(CommonUtils.urlDecode(reviews.get(position).user.getDisplayName()));
                    messageTime.setText(formatTimeAgo(reviews.get(position).created));
                    commentBg.setBackgroundResource(R.drawable.comment_list_background);

                    String textCommentTxt = reviews.get(position).body;
                    final AudioMetaData audioMetaData = reviews.get(position).audio;

                    if (!BlankStrings.isBlank(textCommentTxt)) {
                        textComment.setText(CommonUtils.urlDecode(textCommentTxt));
                        textComment.setVisibility(View.VISIBLE);
                        audioComment.setVisibility(View.GONE);
                        audioFill.setVisibility(View.GONE);
                        commentBg.setFocusable(false);
                        commentBg.setClickable(false);
                    } else if (audioMetaData != null) {
                        textComment.setVisibility(View.GONE);
                        audioComment.setVisibility(View.VISIBLE);
                        audioFill.setVisibility(View.VISIBLE);
                        audioComment.setImageResource(R.drawable.voice_play_anim);
                        AnimationDrawable volumeAnim = (AnimationDrawable) audioComment.getDrawable();
                        volumeAnim.stop();
                        volumeAnim.selectDrawable(0);

                        commentBg.setFocusable(true);
                        commentBg.setClickable(true);
                        commentBg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Playback is refused while recording so the recorder and the
                                // player never run together.
                                if (isRecording.get()) {
                                    return;
                                }

                                String path = null;
                                // A local file path is preferred over the remote src, so the
                                // user's own recording plays without a download.
                                if (!BlankStrings.isBlank(audioMetaData.localPath)) {
                                    path = audioMetaData.localPath;
                                } else {
                                    path = audioMetaData.src;
                                }
                                // With nothing playing, the tap starts this clip. A tap on the
                                // clip that is playing stops it. A tap on any other clip switches
                                // playback to it.
                                if (path != null && playingPath == null) {
                                    playAudio(path, audioComment);
                                } else if (path != null && path.equals(playingPath)) {
                                    stopAudio();
                                } else {
                                    playAudio(path, audioComment);
                                }
                            }
                        });
                    }
                    if (!BlankStrings.isBlank(textCommentTxt)) {
                        voiceVolume.setImageResource(R.drawable.voice_play_anim);
                        voiceVolume.setVisibility(View.GONE);
                        AnimationDrawable volumeAnim = (AnimationDrawable) voiceVolume.getDrawable();
                        volumeAnim.stop();
                        volumeAnim.selectDrawable(0);
                        audioLength.setVisibility(View.GONE);
                        voiceLength.setVisibility(View.GONE);
                    } else if (audioMetaData != null) {
                        // Durations are shown as whole seconds, with 0 shown as 1 to match
                        // addLocalReview.
                        audioLength.setText(((int) audioMetaData.duration == 0 ? 1 : (int) audioMetaData.duration) + context.getResources().getString(R.string.second));
                        audioLength.setVisibility(View.VISIBLE);
                        voiceLength.setText(((int) audioMetaData.duration == 0 ? 1 : (int) audioMetaData.duration) + context.getResources().getString(R.string.second));
                        voiceLength.setVisibility(View.GONE);
                        voiceVolume.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    private ImageView backButton;
    private ImageView favourIcon;
    private TextView favourNum;
    private LinearLayout favourAvatarLayout;
    private ListView commentList;
    private ImageView commentIcon;
    private TextView commentNum;
    private ImageView listTopButton;
    private ImageView listBottomButton;
    private LinearLayout normalLayout;
    private Button speakButton;
    private Button inputButton;
    private LinearLayout speakingLayout;
    private Button cancelButton;
    private Button sendButton;
    private ImageView microphoneVolumeIcon;

    /**
     * Posted to handler to poll the microphone level; it is removed whenever recording ends.
     */
    private Runnable volumeRunnable;
    private Handler handler;
    private ReviewListAdapter commentAdapter;
    /**
     * List backing the adapter, shared by loadReviews, addLocalReview and getView. It is null
     * until the first load.
     */
    private List<Review> reviews;
    private MediaInfo mediaInfo;
    /**
     * Shared by the record buttons, stopAudio and the row click handler: it blocks playback while
     * recording and keeps the wake lock held across a playback stop.
     */
    private AtomicBoolean isRecording;
    private DataStore reviewRepository;
    private AnimationDrawable playingAnimation;

    /**
     * Path of the clip currently playing, or null when idle. stopAudio clears it and the row click
     * toggle compares against it.
     */
    private String playingPath;
    /**
     * Divides the raw peak amplitude before the decibel conversion in updateVolumeIcon.
     */
    private int amplitudeDivisor = 600;
    /**
     * Interval in milliseconds between microphone icon refreshes.
     */
    private int volumeRefreshDelay = 200;
    /**
     * True once onChange has supplied newer media than the intent holds. onNewIntent resets it.
     */
    private boolean mediaChanged = false;
}
