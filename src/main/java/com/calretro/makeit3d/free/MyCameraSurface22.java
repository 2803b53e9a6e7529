/*
 * Runs the camera preview on this surface and picks the picture size offered to the capture
 * screen. surfaceCreated opens the camera, sets JPEG quality and flash, and keeps the supported
 * picture sizes whose pixel count lies inside fixed bounds. It then picks either the saved index
 * or the smallest kept size and hands it to SimpleCamera22.applyPictureSize before showing the
 * controls. surfaceChanged restarts the preview at a size that matches the surface's aspect ratio,
 * and surfaceDestroyed stops the preview and releases the camera. SimpleCamera22 reaches the open
 * camera through the camera field and shares the chosen size through its static fields.
 */
package com.calretro.makeit3d.free;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.util.List;

class MyCameraSurface22 extends SurfaceView implements SurfaceHolder.Callback  {
  SurfaceHolder holder;

  public int     jpegQuality = 100;
  /**
   * Kept picture sizes stored flat, with pair i at [2*i] (width) and [2*i+1] (height) and
   * sizeCount pairs in all; it is null before the surface exists and after it is destroyed.
   */
  public int     sizes[] = null;
  public int     sizeCount;
  /**
   * True only between startPreview and stopPreview, so stopPreview is called only on a running
   * preview.
   */
  public boolean previewing = false;
  Camera         camera;
  
  /**
   * A size is kept only if minPixels < width*height < maxPixels, with both bounds excluded:
   * 640x480 (307200) is kept, 1280x1024 (1310720) is dropped.
   */
  int   minPixels     = 70000;
  int   maxPixels     = 1300000;
  int   defaultPixels = 307200;
  
  public MyCameraSurface22(Context context, AttributeSet attrs) {
    super(context, attrs);
    
    holder = getHolder();
    
    holder.addCallback(this);
    
    // Camera preview on older Android versions needs push buffers; newer versions set this type
    // themselves.
    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
  }


  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
       // Without a camera (its preview display could not be set) there is nothing to size.
       if(camera == null) return;
       if(previewing){
        camera.stopPreview();
        previewing = false;
       }

       // The surface ratio the preview sizes are compared against, e.g. 800/480 = 1.667.
       double targetRatio = (double) w / h;
       Camera.Parameters parameters = camera.getParameters();
       try{

       List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();  
       if (sizes != null){  
         Camera.Size optimalSize = null;  
         int minDiff = Integer.MAX_VALUE;  

         for(Camera.Size size : sizes){  
             double ratio = (double) size.width / size.height;  
             // Sizes more than 0.1 away from the surface aspect ratio are skipped. Of the rest,
             // the one whose height is closest to the surface height wins. A 800x480 surface
             // (1.667) skips 640x480 (1.333). If none is left, the camera keeps its preview size.
             if(Math.abs(ratio - targetRatio) > 0.1){
                 continue;
             }
             if (Math.abs(size.height - h) < minDiff){
                 optimalSize = size;
                 minDiff = Math.abs(size.height - h);
             }
         }  
         if (optimalSize != null) parameters.setPreviewSize(optimalSize.width, optimalSize.height);  

       }else{
        // With no supported-size list, the surface's own dimensions become the preview size.
        parameters.setPreviewSize(w, h);
       }

       }catch(java.lang.RuntimeException ex){
          // A failing size query makes the shutter and resolution buttons show a toast instead of
          // acting, and it hides the overlay; the parameters are still applied below.
          SimpleCamera22.cameraAvailable = false; 
          SimpleCamera22.superPositionOn = 0; 
          ex.printStackTrace();
       }
       camera.setParameters(parameters);

        try {
          // On IOException the camera is released and nulled, so the next surfaceChanged returns
          // early and surfaceDestroyed skips it.
          camera.setPreviewDisplay(holder);
          camera.startPreview();
          previewing = true;
        } catch (IOException ex) {
          camera.release();
          camera = null;
          ex.printStackTrace();
        }


  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // Camera.open() opens the first back-facing camera; every later camera call in both classes
    // goes through this field.
    camera = Camera.open();
    try {
      camera.setPreviewDisplay(this.holder);
    } catch (IOException ex) {
      camera.release();
      camera = null;
      ex.printStackTrace();
      // The camera controls stay hidden.
      return;
    }
    
    Camera.Parameters parameters = camera.getParameters();

    parameters.setJpegQuality(jpegQuality);
    camera.setParameters(parameters);
    // The flash mode restored into the icon takes effect on the camera as well.
    SimpleCamera22.applyFlashMode();

    // Two passes use the same bounds test: the first counts kept sizes so the array can be
    // allocated, and the second fills it, so the index never passes sizeCount.
    List<Camera.Size> cameraSizes= parameters.getSupportedPictureSizes();
    String[] items_sizes= new String[cameraSizes.size()];
    int sizeCountAccumulate = 0;

    for(int i=0;i< cameraSizes.size(); i++){  
     Camera.Size size = cameraSizes.get(i);  
     items_sizes[i]=String.format("%d * %d", size.width, size.height);
     if(size.width * size.height >= maxPixels ||size.width * size.height <= minPixels )continue; 
     sizeCountAccumulate++;    
    }  
    sizeCount= sizeCountAccumulate;
    sizes = new int[sizeCount*2];  

    for(int i=0, index=0;i< cameraSizes.size(); i++){  
     Camera.Size size = cameraSizes.get(i);  
     if(size.width * size.height >= maxPixels ||size.width * size.height <= minPixels )continue;
     sizes[index*2] = size.width; 
     sizes[index*2+1]= size.height;
     index++;

    } 


    // With no size in range, the picture size stays the camera's own and the controls stay hidden.
    if(sizeCount == 0)return;

    // Finds the kept size with the fewest pixels; of 1024x768 and 640x480, index of 640x480 wins.
    int currentIndex = 0;
    int currentPixels = Integer.MAX_VALUE;
    
    
    for (int i = 0; i < sizeCount; i++) {
      if(sizes[i*2] * sizes[i*2+1] < currentPixels){
        currentPixels = sizes[i*2] * sizes[i*2+1];
        currentIndex = i;
      }
    }

    // 100 is the marker onPause writes, so after the first pause the stored index is reused; it is
    // expected to be below sizeCount.
    if(SimpleCamera22.hasSavedState == 100){
      SimpleCamera22.pictureWidth = sizes[SimpleCamera22.selectedResolution * 2];
      SimpleCamera22.pictureHeight = sizes[SimpleCamera22.selectedResolution * 2 + 1];
    }else {
      SimpleCamera22.pictureWidth = sizes[currentIndex * 2];
      SimpleCamera22.pictureHeight = sizes[currentIndex * 2 + 1];
      SimpleCamera22.selectedResolution = currentIndex;   
    }   
    SimpleCamera22.applyPictureSize(SimpleCamera22.pictureWidth, SimpleCamera22.pictureHeight);
    SimpleCamera22.cameraControlLayout.setVisibility(View.VISIBLE);
    
    
    
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // camera is already null if setPreviewDisplay failed.
    if(camera != null) {
      if(previewing) {
        camera.stopPreview();
        previewing = false;
      }
      camera.release();
      camera = null;
    }
    
    if(sizes != null) {
      sizes = null;
    } 
  }   
   
}
