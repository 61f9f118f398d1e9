/*
 * Bridges a Flutter app to the native video SDK over several method channels. onAttachedToEngine
 * creates the main channel and registers one platform-view factory under two view types. It then
 * wires four more channels: option fetching, download management, playback settings and
 * pre-caching. Each handler unpacks the Dart argument map and calls into the SDK. It then either
 * answers through the call's Result or pushes events back by invoking Dart methods on the same
 * channel. The activity arrives later through onAttachedToActivity and is handed to the view
 * factory, so the factory must already exist by then.
 */
package com.ralronia.flutter.vdoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadSelections;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.OptionsDownloader;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.player.VdoPlayerSetting;
import com.ralronia.aegis.player.cache.Config;
import com.ralronia.aegis.player.cache.VdoPreCacheManager;
import com.ralronia.flutter.vdoplayer.offline.VdoDownloader;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** RalroniaFlutterPlugin */
public class RalroniaFlutterPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private MethodChannel channel;
  /**
   * Set in onAttachedToActivity; none of the detach callbacks below reset it.
   */
  private Activity activity = null;

  /**
   * Kept from onAttachedToEngine, which is also where the view factory below is created with a
   * null activity.
   */
  public FlutterPluginBinding pluginBinding;
  public VdoPlayerUiPlatformViewFactory playerUiViewFactory;

  /**
   * One OptionsDownloader and one callback object are shared by every call on this channel.
   * Outcomes reach Dart as "onOptionsReceived" or "onOptionsNotReceived" invocations on the
   * channel rather than through the incoming call's Result.
   */
  private void configureOptionDownloader(Context applicationContext,
                                         BinaryMessenger messenger) {
    MethodChannel optionDownloaderChannel = new MethodChannel(messenger,
            "com.ralronia.flutter.option_downloader");

    OptionsDownloader.Callback downloaderCallback = new OptionsDownloader.Callback() {
      @Override
      public void onOptionsReceived(@NonNull DownloadOptions downloadOptions) {
        Map<String, Object> arguments = new HashMap<>();
        // The SDK object is flattened into a map by MessageUtils so it can cross the channel as
        // standard message codec values.
        arguments.put("downloadOptions", MessageUtils.downloadOptionsMap(downloadOptions));
        optionDownloaderChannel.invokeMethod("onOptionsReceived", arguments);
      }

      @Override
      public void onOptionsNotReceived(@NonNull ErrorDescription errorDescription) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("errorDescription", MessageUtils.errorInfoMap(errorDescription));
        optionDownloaderChannel.invokeMethod("onOptionsNotReceived", arguments);
      }
    };

    OptionsDownloader downloader = new OptionsDownloader(applicationContext);
    optionDownloaderChannel.setMethodCallHandler((call, result) -> {
      switch (call.method) {
        case "downloadOptionsWithOtp":
          HashMap arguments = (HashMap) call.arguments;
          String otp = (String) arguments.get("otp");
          String playbackInfo = (String) arguments.get("playbackInfo");
          String customPlayerId = (String) arguments.get("customPlayerId");
          // When either the OTP or the playback info is missing, nothing is requested and Dart
          // gets no callback; customPlayerId may be null and is passed through as is.
          if (otp != null && playbackInfo != null) {
            downloader.downloadOptionsWithOtp(otp, playbackInfo, customPlayerId, downloaderCallback);
          }
          break;

        case "downloadOptionsWithToken":
          arguments = (HashMap) call.arguments;
          String token = (String) arguments.get("token");
          String videoId = (String) arguments.get("videoId");
          customPlayerId = (String) arguments.get("customPlayerId");
          // Same rule as the OTP case: both token and videoId must be present, otherwise the call
          // is silently ignored.
          if (token != null && videoId != null) {
            downloader.downloadOptionsWithToken(token, videoId, customPlayerId, downloaderCallback);
          }
          break;

        case "cancel":
          // Acts on the same OptionsDownloader instance used by both download cases above.
          downloader.cancel();
          break;
      }
    });
  }

  /**
   * Works through the VdoDownloader singleton. A single listener instance is created per channel
   * setup, so "removeEventListener" hands back the same object that "addEventListener" registered.
   */
  private void configureVdoDownloadChannels(Context applicationContext,
                                            BinaryMessenger messenger) {
    MethodChannel videoDownloaderChannel = new MethodChannel(messenger,
            "com.ralronia.flutter.video_downloader");

    VdoDownloader downloader = VdoDownloader.getInstance(applicationContext);

    // Every download event is forwarded as a Dart method of the same name with the media id and a
    // status map; onDeleted carries only the media id.
    VdoDownloadManager.EventListener eventListener = new VdoDownloadManager.EventListener() {
      @Override
      public void onQueued(String mediaId, DownloadStatus downloadStatus) {
        HashMap<String, Object> arguments = new HashMap<>();
        arguments.put("mediaId", mediaId);
        arguments.put("downloadStatus", MessageUtils.downloadStatusMap(downloadStatus));
        videoDownloaderChannel.invokeMethod("onQueued", arguments);
      }

      @Override
      public void onChanged(String mediaId, DownloadStatus downloadStatus) {
        HashMap<String, Object> arguments = new HashMap<>();
        arguments.put("mediaId", mediaId);
        arguments.put("downloadStatus", MessageUtils.downloadStatusMap(downloadStatus));
        videoDownloaderChannel.invokeMethod("onChanged", arguments);
      }

      @Override
      public void onFailed(String mediaId, DownloadStatus downloadStatus) {
        HashMap<String, Object> arguments = new HashMap<>();
        arguments.put("mediaId", mediaId);
        arguments.put("downloadStatus", MessageUtils.downloadStatusMap(downloadStatus));
        videoDownloaderChannel.invokeMethod("onFailed", arguments);
      }

      @Override
      public void onCompleted(String mediaId, DownloadStatus downloadStatus) {
        HashMap<String, Object> arguments = new HashMap<>();
        arguments.put("mediaId", mediaId);
        arguments.put("downloadStatus", MessageUtils.downloadStatusMap(downloadStatus));
        videoDownloaderChannel.invokeMethod("onCompleted", arguments);
      }

      @Override
      public void onDeleted(String mediaId) {
        HashMap<String, Object> arguments = new HashMap<>();
        arguments.put("mediaId", mediaId);
        videoDownloaderChannel.invokeMethod("onDeleted", arguments);
      }
    };

    videoDownloaderChannel.setMethodCallHandler((call, result) -> {
      HashMap<String, Object> arguments;
      List<String> mediaIds;
      List<Integer> filter;
      int[] statusFilter;
      switch (call.method) {
        case "query":
          // Dart sends a "mediaIds" list and a "statues" list. The boxed Integer list is copied
          // into a primitive array, e.g. [1, 3] becomes int[]{1, 3}, because setFilterByStatus
          // takes int[].
          arguments = (HashMap<String, Object>) call.arguments;
          mediaIds = (List<String>) arguments.get("mediaIds");
          filter = (List<Integer>) arguments.get("statues");
          statusFilter = new int[filter.size()];
          for (int i=0; i < filter.size(); i++) {
            statusFilter[i] = filter.get(i);
          }
          VdoDownloadManager.Query downloadQuery = new VdoDownloadManager.Query();
          // An absent or empty id list leaves the query unfiltered by media id, just as an empty
          // status list leaves it unfiltered by status.
          if (mediaIds!=null && mediaIds.size()>0) {
            downloadQuery.setFilterByMediaId(mediaIds.toArray(new String[0]));
          }
          if (statusFilter.length > 0) {
            downloadQuery.setFilterByStatus(statusFilter);
          }

          // The reply is sent asynchronously from the query callback, as a list with one map per
          // matching DownloadStatus.
          downloader.query(downloadQuery, downloadStatuses -> {
            List<Map<String, Object>> results = new ArrayList<>();
            for (DownloadStatus downloadStatus : downloadStatuses) {
              results.add(MessageUtils.downloadStatusMap(downloadStatus));
            }
            result.success(results);
          });
          break;
        case "addEventListener":
          downloader.addEventListener(eventListener);
          break;
        case "removeEventListener":
          downloader.removeEventListener(eventListener);
          break;
        case "enqueue":
          arguments = (HashMap<String, Object>) call.arguments;
          // The request arrives nested as arguments → "arguments" → "downloadSelections" →
          // "downloadOptions", where the innermost map holds the credentials and media id as
          // strings.
          HashMap<String, Object> downloadRequestArguments = (HashMap<String, Object>) arguments.get("arguments");
          HashMap<String, Object> downloadSelections = (HashMap<String, Object>) downloadRequestArguments.get("downloadSelections");
          HashMap<String, String> downloadOptions = (HashMap<String, String>) downloadSelections.get("downloadOptions");
          String otp = downloadOptions.get("otp");
          String token = downloadOptions.get("token");
          String mediaId = downloadOptions.get("mediaId");
          String playbackInfo = downloadOptions.get("playbackInfo");
          String customPlayerId = downloadOptions.get("customPlayerId");
          // Enqueueing is two-step: fresh DownloadOptions are fetched first, and only inside this
          // callback is the request built and queued.
          OptionsDownloader.Callback downloadOptionsCallback = new OptionsDownloader.Callback() {
            @Override
            public void onOptionsReceived(@NonNull DownloadOptions downloadOptions) {
              DownloadRequest downloadRequest = MessageUtils.downloadRequestFromMap(downloadOptions, downloadRequestArguments);
              // The track indices chosen in Dart are kept, but they are paired with the freshly
              // fetched options rather than whatever options Dart described.
              DownloadSelections downloadSelections = new DownloadSelections(downloadOptions, downloadRequest.downloadSelections.selectedTrackIndices);
              DownloadRequest fullDownloadRequest = new DownloadRequest.Builder(downloadSelections).build();
              downloader.enqueue(fullDownloadRequest);
              // Dart's future completes only after enqueue has been called, so a Dart caller
              // awaiting it knows the request reached the downloader.
              result.success(null);
            }

            // A failed options fetch leaves this download unqueued, and Dart gets the error.
            @Override
            public void onOptionsNotReceived(@NonNull ErrorDescription errorDescription) {
              result.error(String.valueOf(errorDescription.errorCode), errorDescription.errorMsg,
                      MessageUtils.errorInfoMap(errorDescription));
            }
          };

          // The OTP path wins when both credential kinds are present, and empty strings count as
          // absent. For example, otp "" with a token and mediaId falls through to the token path.
          // With neither, no fetch starts and no reply is sent.
          if (otp!=null&&!otp.isEmpty() && playbackInfo!=null) {
            // A new OptionsDownloader is made per enqueue, so overlapping enqueues do not share
            // the channel-wide downloader used for "downloadOptionsWithOtp".
            OptionsDownloader optionsDownloader = new OptionsDownloader(applicationContext);
            optionsDownloader.downloadOptionsWithOtp(otp, playbackInfo, customPlayerId, downloadOptionsCallback);
          } else if (token!=null&&!token.isEmpty() && mediaId!=null) {
            OptionsDownloader optionsDownloader = new OptionsDownloader(applicationContext);
            optionsDownloader.downloadOptionsWithToken(token, mediaId, customPlayerId, downloadOptionsCallback);
          }
          break;
        case "isExpired":
          // The argument is a bare media id string. Only the first matching status decides the
          // answer, and an id with no download record reports false.
          String[] mediaIdFilter = { (String) call.arguments };
          VdoDownloadManager.Query query = new VdoDownloadManager.Query().setFilterByMediaId(mediaIdFilter);
          downloader.query(query, downloadStatuses -> {
            if (downloadStatuses.isEmpty()) {
              result.success(false);
              return;
            }
            result.success(downloadStatuses.get(0).isExpired(applicationContext));
          });
          break;
        case "remove":
          // Remove, stop and resume each take the bare media id string as the whole argument and
          // send no reply.
          downloader.remove((String) call.arguments);
          break;
        case "stopDownload":
          downloader.stopDownload((String) call.arguments);
          break;
        case "resumeDownload":
          downloader.resumeDownload((String) call.arguments);
          break;
      }
    });
  }

  /**
   * A call with no argument map, or one without "mediaId", returns without doing anything;
   * language, custom player id and cache size are optional keys.
   */
  private void configureVdoPlayerPrecaching(Context applicationContext, BinaryMessenger messenger) {
    MethodChannel vdoPlayerPrecachingChannel = new MethodChannel(messenger,
            "com.ralronia.flutter.vdo_player_precaching");
    vdoPlayerPrecachingChannel.setMethodCallHandler((call, result) -> {
      if (call.method.equals("vdoPlayerPreCaching")) {
        HashMap<String, Object> arguments = (HashMap<String, Object>) call.arguments;
        if (arguments == null || !arguments.containsKey("mediaId")) {
          return;
        }
        String mediaId = (String) arguments.get("mediaId");
        String languageCode = null;
        if (arguments.containsKey("vdoLanguageCode")) {
          languageCode = (String) arguments.get("vdoLanguageCode");
        }
        String customPlayerId = null;
        if (arguments.containsKey("vdoCustomPlayerId")) {
          customPlayerId = (String) arguments.get("vdoCustomPlayerId");
        }
        // -1 marks "not supplied": for example, a map without "cacheSizeInMb" keeps -1,
        // setCacheSize is skipped, and Config keeps its own default.
        int cacheSizeInMb = -1;
        if (arguments.containsKey("cacheSizeInMb")) {
          cacheSizeInMb = (int) arguments.get("cacheSizeInMb");
        }

        Config config = new Config();
        if (cacheSizeInMb != -1) {
          config.setCacheSize(cacheSizeInMb);
        }
        // The manager is obtained with this call's Config each time, and then asked to cache the
        // given media id with the optional player id and language.
        VdoPreCacheManager vdoPreCacheManager = VdoPreCacheManager.getInstance(applicationContext, config);
        vdoPreCacheManager.cacheVideo(mediaId, customPlayerId, languageCode);
      }
    });
  }

  /**
   * Builds a VdoPlayerSetting from the Dart values and applies it. It then saves the playback mode
   * string in the "com.ralronia.flutter.sharedprefs" preferences file.
   */
  private void configureVdoPlayerSetting(Context context, BinaryMessenger messenger) {
    MethodChannel vdoPlayerSettingsChannel = new MethodChannel(messenger,
            "com.ralronia.flutter.vdo_player_settings");
    vdoPlayerSettingsChannel.setMethodCallHandler((call, result) -> {
      if (call.method.equals("applyVdoPlaybackSettings")) {
        HashMap<String, Object> arguments = (HashMap<String, Object>) call.arguments;
        if (arguments == null) {
          return;
        }

        // "maxBufferMs" is unboxed directly from the map.
        int maxBufferMs = (int) arguments.get("maxBufferMs");

        String vdoPlaybackModeString = (String) arguments.get("vdoPlaybackMode");
        // Unrecognised or missing mode strings fall back to DEFAULT here, but the raw string is
        // still what gets saved below.
        VdoPlayerSetting.VdoPlaybackMode vdoPlaybackMode = getVdoPlaybackMode(vdoPlaybackModeString);
        VdoPlayerSetting vdoPlayerSetting = new VdoPlayerSetting.Builder()
                .setMaxBufferMs(maxBufferMs)
                .setPlaybackBehavior(vdoPlaybackMode)
                .build();
        vdoPlayerSetting.applySettings(context);

        SharedPreferences sharedPref = context.getSharedPreferences("com.ralronia.flutter.sharedprefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The Dart string form is stored rather than the enum, so getVdoPlaybackMode can turn a
        // stored value back into the same mode later.
        editor.putString("vdoPlaybackMode", vdoPlaybackModeString);
        // apply writes asynchronously, so the handler does not block on disk.
        editor.apply();
      }
    });
  }

  /**
   * Matches the Dart enum's string form exactly. "VdoPlaybackMode.continuePlaybackOnAppExit" maps
   * to CONTINUE_PLAYBACK_ON_APP_EXIT, and any other text, including null or a different case,
   * yields DEFAULT.
   */
  @NonNull
  public static VdoPlayerSetting.VdoPlaybackMode getVdoPlaybackMode(@Nullable String vdoPlaybackModeString) {

    VdoPlayerSetting.VdoPlaybackMode vdoPlaybackMode = VdoPlayerSetting.VdoPlaybackMode.DEFAULT;
    if (vdoPlaybackModeString != null && vdoPlaybackModeString.equals("VdoPlaybackMode.continuePlaybackOnBackPress")) {
      vdoPlaybackMode = VdoPlayerSetting.VdoPlaybackMode.CONTINUE_PLAYBACK_ON_BACK_PRESS;
    } else if (vdoPlaybackModeString != null && vdoPlaybackModeString.equals("VdoPlaybackMode.continuePlaybackOnAppExit")) {
      vdoPlaybackMode = VdoPlayerSetting.VdoPlaybackMode.CONTINUE_PLAYBACK_ON_APP_EXIT;
    }

    return vdoPlaybackMode;
  }

  /**
   * Stores the activity and passes it to the view factory. This relies on onAttachedToEngine
   * having created the factory first.
   */
  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    this.activity = binding.getActivity();
    playerUiViewFactory.setActivity(binding.getActivity());
  }

  /**
   * Config-change detach and reattach do nothing, so the activity stored at first attachment stays
   * in both this field and the factory.
   */
  @Override
  public void onDetachedFromActivityForConfigChanges() {

  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {

  }

  /**
   * Full detachment from the activity likewise leaves the stored activity in place.
   */
  @Override
  public void onDetachedFromActivity() {

  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.ralronia.flutter");
    channel.setMethodCallHandler(this);
    pluginBinding = flutterPluginBinding;
    // The factory starts with no activity; onAttachedToActivity supplies it.
    playerUiViewFactory = new VdoPlayerUiPlatformViewFactory(flutterPluginBinding.getBinaryMessenger(), null);
    flutterPluginBinding.getPlatformViewRegistry().registerViewFactory(
            "com.ralronia.flutter/vdoplayerview",
            playerUiViewFactory);

    // The same factory instance serves both view type ids, so both kinds of view see the same
    // activity.
    flutterPluginBinding.getPlatformViewRegistry().registerViewFactory(
            "com.ralronia.flutter/vdoplayerui",
            playerUiViewFactory
    );
    // All four feature channels are configured with the application context, not the activity, so
    // they work before any activity is attached.
    configureOptionDownloader(flutterPluginBinding.getApplicationContext(),
            flutterPluginBinding.getBinaryMessenger());

    configureVdoDownloadChannels(flutterPluginBinding.getApplicationContext(), flutterPluginBinding.getBinaryMessenger());
    configureVdoPlayerSetting(flutterPluginBinding.getApplicationContext(), flutterPluginBinding.getBinaryMessenger());
    configureVdoPlayerPrecaching(flutterPluginBinding.getApplicationContext(), flutterPluginBinding.getBinaryMessenger());
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
    // Only the main channel's handler is cleared here; the feature channels keep their handlers.
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    // The main channel answers a single method with a fixed string; every other method name is
    // reported as not implemented.
    if (call.method.equals("getNativeAndroidLibraryVersion")) {
      result.success("2.8.1");
    } else {
      result.notImplemented();
    }
  }
}
