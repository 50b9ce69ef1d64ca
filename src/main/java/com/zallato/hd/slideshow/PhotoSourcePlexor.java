/*
 * Supplies slideshow images by forwarding each lookup to one ZallatoSource, built from the same
 * context and settings, and copying its results into a new LinkedList. Album lookup always returns
 * an empty list. Streams are opened by the ImageData itself. Calling release() releases the
 * wrapped source.
 */
package com.zallato.hd.slideshow;

import android.content.Context;
import android.content.SharedPreferences;

import com.zallato.hd.gallery.log.Logger;

import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedList;

/**
 * Merges images from its sub-sources into one list; only ZallatoSource is consulted, so results
 * mirror its output.
 */
public class PhotoSourcePlexor extends PhotoSource {
  
	private static final String TAG = "PhotoTable.PhotoSourcePlexor"; 
    /**
     * Created once in the constructor and released through release().
     */
    private final ZallatoSource mZallatoSource;
    private SharedPreferences mSettings;
    
  public PhotoSourcePlexor(Context ctx, SharedPreferences settings) {
    super(ctx, settings);
    this.mSourceName = TAG;
    mSettings = settings;
    mZallatoSource = new ZallatoSource(ctx, mSettings);
  }
  
  @Override
  public Collection<AlbumData> findAlbums() {
    log(TAG, "finding albums");
    // Never reports albums, whatever the wrapped source holds.
    return new LinkedList<AlbumData>();
  }
  
  @Override 
  public Collection<ImageData> findImagesStartFromId(int nImages, int photoId) {
    log(TAG, "finding images start from id " + photoId);
    // A fresh list, so callers can change the result without touching the collection the wrapped
    // source returned.
    Collection<ImageData> result = new LinkedList<ImageData>();
    Collection<ImageData> zallatoImages = mZallatoSource.findImagesStartFromId(nImages, photoId);
    result.addAll(zallatoImages);
    Logger.info(TAG, "found " + result.size() + " zallato images");
    return result;
  }
  
  @Override
  protected Collection<ImageData> findImages(int nImages) {
	log(TAG, "finding images");
    Collection<ImageData> result = new LinkedList<ImageData>();
    Collection<ImageData> zallatoImages = mZallatoSource.findImages(nImages);
    result.addAll(zallatoImages);
    Logger.info(TAG, "found " + result.size() + " zallato images");
    return result;
  }
  
  @Override
  protected InputStream getStream(ImageData photo, int maxSize) {
    // Delegates to the photo, passing maxSize through unchanged.
    return photo.getStream(maxSize);
  }
  
  public void release() {
    if (mZallatoSource != null) {
      mZallatoSource.release();
    }
  }
}
