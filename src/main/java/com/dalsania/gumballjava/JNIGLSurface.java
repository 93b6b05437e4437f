/*
 * Hosts a native game engine inside an OpenGL ES 1.0 view. The GL render thread calls jniInit once
 * per surface, then jniRun, jniTouch and jniAcceleration on every frame. Other threads never call
 * the engine directly. They push Runnables onto a locked list that the render thread drains at the
 * start of each frame, and touches and accelerometer readings are stored here and consumed there
 * too. Textures are decoded from assets and resized to power-of-two sides, then uploaded as GL
 * textures or handed over as raw ARGB bytes, optionally through a background loader thread.
 * Requests to show text, alerts, sharing or thumbnails are posted to the UI thread instead.
 */
package com.dalsania.gumballjava;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.flurry.android.FlurryAgent;
import com.dalsania.gumballjava.billing.InAppPurchase;
import com.dalsania.gumballjava.charactercreator.Text;
import com.dalsania.gumballjava.charactercreator.Thumbnails;
import com.dalsania.gumballjava.sharing.Sharing;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class JNIGLSurface extends GLSurfaceView implements GLSurfaceView.Renderer, SensorEventListener {
	
	/**
	 * Cleared whenever a GL surface is created, so the next frame reruns jniInit with the new
	 * context.
	 */
	private boolean m_bInitDone;

	private GumballActivity activity;
	/**
	 * Zero means no frame has run yet, which makes the first frame's elapsed time 0.
	 */
	private long lastTimeMillis=0;
	/**
	 * Filled on the UI thread by onTouchEvent and emptied each frame on the GL thread; both sides
	 * lock the list itself.
	 */
	private ArrayList<Touch> touches=new ArrayList<Touch>();
	/**
	 * Work for the GL thread, queued by addRunnable from any thread and run in FIFO order by
	 * runRunnables.
	 */
	private ArrayList<Runnable> runnables=new ArrayList<Runnable>();
	
	private Audio audio;
	private Text text;
	public Thumbnails thumbnails;
	private Sharing sharing;
	
	public InAppPurchase purchaser;
	
	SensorManager accel=null;
	
	/**
	 * Set by onPause so that the next frame only clears the screen to white.
	 */
	private boolean pausing=false;
	
	/**
	 * Boot value for jniInit: the constructor's bootTo the first time, then 2 for every re-init
	 * after a surface is recreated.
	 */
	private int startState;

	public JNIGLSurface(GumballActivity a, int bootTo) {
		super(a);
		
		activity=a;
		m_bInitDone=false;
		setRenderer(this);
		
		audio = new Audio(a);
		purchaser = new InAppPurchase(a, this);
		text = new Text(a, this);
		thumbnails = new Thumbnails(a, this);
		sharing = new Sharing(a, this);
		
		startState=bootTo;
		
		activity.registerForContextMenu(this);
	}

	public void onDrawFrame(GL10 gl) {

		// A pause frame skips the engine entirely and clears the flag, so it happens once per
		// onPause.
		if (pausing) {
			pausing=false;
			gl.glClearColor(1, 1, 1, 1);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			Log.e("Pausing ****************************");
			return;
		}
		
		if (!m_bInitDone) {
			jniInit(startState);
			startState=2;
			m_bInitDone=true;
		}

		// Frame delta in seconds, clamped to 0.25 so a long stall does not feed one huge step to
		// the engine; a 2000 ms gap gives 2.0, which is sent as 0.25.
		long time = System.currentTimeMillis();
		float elapsed=0;
		if (lastTimeMillis!=0) {
			elapsed = (float)(time-lastTimeMillis)/1000.0f;
		}
		lastTimeMillis=time;
		if (elapsed>0.25f) {
			elapsed=0.25f;
		}

		// Queued work from other threads is applied before the engine step of this frame.
		runRunnables();

		jniRun(elapsed);

		// Touches are replayed in arrival order after jniRun, and the list is cleared while still
		// locked, so a touch added meanwhile is neither lost nor sent twice.
		synchronized(touches) {
			Iterator<Touch> it = touches.iterator();
			while(it.hasNext()) {
				Touch t=it.next();
				jniTouch(t.x, t.y, t.action);
			}
			touches.clear();
		}

		try {
			// At most one queued texture is loaded per frame here on the GL thread; the async
			// loader thread takes from the same queue, so either side may get a given entry.
			// Failures are swallowed so a bad texture cannot stop the frame.
			if (!textureQueue.isEmpty()) {
				QueuedTexture t = textureQueue.remove();
				loadTextureImage(t.name, t.raw);
			}
		} catch (Exception e) {
		}

		// Sends the last reading stored by onSensorChanged; all zeros until the first sensor
		// event.
		jniAcceleration(accelerometer[0], accelerometer[1], accelerometer[2]);

	}
	
	/**
	 * Pops one Runnable under the lock and runs it outside the lock, so a Runnable may call
	 * addRunnable itself; those run in this same pass because the loop continues until the list is
	 * empty.
	 */
	private void runRunnables() {
		while(true) {
			Runnable r=null;
			synchronized(runnables) {
				if (runnables.size()>0) {
					r=runnables.get(0);
					runnables.remove(0);
				}
			}
			if (r==null) break;
			
			r.run();
		}
	}
	public void addRunnable(Runnable r) {
		synchronized(runnables) {
			runnables.add(r);
		}
	}
	
	@Override
	public void onPause() {
		// Stops sensor updates and pauses the GL thread, then requests one more frame, which
		// onDrawFrame treats as a pause frame.
		accel.unregisterListener(this);
		purchaser.onPause();
		super.onPause();
		pausing=true;
		requestRender();
	}

	
	@Override
	public void onResume() {
		// The sensor manager is fetched on the first resume and reused; the listener is registered
		// again on every resume because onPause removes it.
		if (accel==null) accel=(SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
		accel.registerListener(this, accel.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);  
		purchaser.onResume();
		super.onResume();
		reloadThumbsHack();
	}
	
	/**
	 * Two seconds after resume, posts a task to the UI thread that queues thumbnail reloads (slots
	 * 0 to 4 and the last photo) onto the GL thread's Runnable list.
	 */
	private void reloadThumbsHack() {
		postDelayed(new Runnable() {
			
			public void run() {
				addRunnable(new Runnable() {
					public void run() {
						for(int i=0; i<5; i++) thumbnails.loadThumbnail(i);
						thumbnails.loadPhoto(Thumbnails.lastPhotoIndex);
					}
				});
			}
		}, 2000);
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		Log.w("Surface destroyed!");
		jniClearTextures();
	}


	public void onSurfaceChanged(GL10 gl, int width, int height) {
		jniSurfaceChanged(width, height);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.e("Surface created.");
		// Clears to white, drops the engine's texture records, and forces jniInit again on the
		// next frame.
		gl.glClearColor(1, 1, 1, 1);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		jniClearTextures();
		m_bInitDone=false;
	}


	/**
	 * Starts at 2 and doubles while below x/2: 300 gives 256, and 256 gives 128.
	 */
	private int prevPowerOf2(int x) {
		int i=2;
		while(i<x/2) i<<=1;
		return i;
	}

	/**
	 * Smallest power of two not below x, never less than 2: 300 gives 512, 256 gives 256, 1 gives
	 * 2.
	 */
	private int nextPowerOf2(int x) {
		int i=2;
		while(i<x) i<<=1;
		return i;
	}
	
	/**
	 * Thread that last called queueTexture; loaders compare against it to choose between uploading
	 * directly and handing the bitmap to the Runnable queue.
	 */
	private Thread glThread;
	
	private class QueuedTexture {
		public QueuedTexture(String name, boolean raw) {
			this.name = name;
			this.raw = raw;
		}
		public String name;
		public boolean raw;
	};
	/**
	 * Async texture requests; drained by the loader thread and, one per frame, by onDrawFrame.
	 */
	private LinkedBlockingQueue<QueuedTexture> textureQueue = new LinkedBlockingQueue<QueuedTexture>();
	private Thread textureThread;

	/**
	 * Set by the loader thread before each load and cleared by the GL-thread Runnable that uploads
	 * it, so the loader waits for one upload before taking the next.
	 */
	private static boolean threadWaitFlag=false;
	
	public void queueTexture(final String name, final boolean raw, final boolean async) {
		// The caller becomes the thread on which loads upload directly, so it is expected to be
		// the GL thread.
		glThread = Thread.currentThread();
		if (name==null) {
			Log.e("Null texture name requested!");
			return;
		}
		// Synchronous loads decode and upload at once on the calling thread.
		if (!async) {
			loadTextureImage(name, raw);
		} else {
			// A single loader thread is created on the first async request and never ends; it
			// blocks on take, and any exception makes it log, wait 100 ms and resume.
			if (textureThread == null) {
				textureThread = new Thread(new Runnable() {
					public void run() {
						while(true) {
							try {
								while(true) {
									QueuedTexture t = textureQueue.take();
									Log.d("Texture thread loading!");
									threadWaitFlag = true;
									loadTextureImage(t.name, t.raw);
									System.gc();
									// Spins until the GL thread has uploaded this texture, so at
									// most one decoded bitmap waits at a time.
									while (threadWaitFlag) {
										try {
											Thread.sleep(5);
										} catch (Exception e2) {
										}
									}
								}
							} catch (Exception e) {
								Log.w("Texture loader dropped out...?");
								try {
									Thread.sleep(100);
								} catch (Exception e2) {
								}
							}

						}}});
				textureThread.start();
			}
			textureQueue.add(new QueuedTexture(name, raw));
		}
	}
	
	public void loadTextureImage(final String name, final boolean raw) {

		final boolean filterEnabled = true;

		{
			Bitmap bmp=null;
			int originalWidth=0, originalHeight=0;
			
			try {

				boolean is_HD = false;
				Log.d("loadTextureImage:"+name);

				if (!name.contains("@2x")) {
					try {
						int dot = name.lastIndexOf('.');
						String filename = name.substring(0, dot);
						String extension = name.substring(dot, name.length());

						String retinaname = filename+"@2x"+extension;

						try (InputStream in = getContext().getAssets().open(retinaname)) {
							bmp=BitmapFactory.decodeStream(in);
						}
						originalWidth=bmp.getWidth()/2;
						originalHeight=bmp.getHeight()/2;
						is_HD = true;
					} catch(Exception e) {
						bmp = null;
					}
				}

				// If the plain asset also fails, bmp stays null and the next lines throw; the
				// outer catch then leads to the placeholder below.
				if (bmp == null) {
					try (InputStream in = getContext().getAssets().open(name)) {
						bmp=BitmapFactory.decodeStream(in);
						originalWidth=bmp.getWidth();
						originalHeight=bmp.getHeight();
					} catch(Exception e) {
						Log.e("Unable to load file: "+name, e);
					}
				}
				
				int power2Width=nextPowerOf2(bmp.getWidth());
				int power2Height=nextPowerOf2(bmp.getHeight());
				// On a view under 400 pixels in both sides, sides above 512 are halved; 1000 wide
				// becomes 1024, then 512.
				if (this.getWidth()<400 && this.getHeight()<400) {
					// on small screens, we don't want 1024x1024 versions of everything
					if (power2Width>512) power2Width/=2;
					if (power2Height>512) power2Height/=2;
				}
				// Non-HD example: 300x256 gives targets of 512x256, so the width differs and
				// scaling is needed.
				boolean scaling=(originalWidth!=power2Width*(is_HD?2:1)) || (originalHeight!=power2Height*(is_HD?2:1));

				if (scaling && filterEnabled) {
					// can limit number of loops, as we halve the size of whatever is LARGEST
					
					Bitmap temp=null;

					// Each OutOfMemoryError halves the larger target side and retries, giving up
					// after 8 attempts; if all fail, bmp keeps its unscaled size.
					for(int i=0; i<8 && temp==null; i++) {
					
						try {
							Log.w("Rescaling "+name+" to "+power2Width+"x"+power2Height+" (originally "+originalWidth+"x"+originalHeight+(is_HD?"x2 (is HD)":"")+")");
							temp=Bitmap.createScaledBitmap(bmp, power2Width, power2Height, true);
							if (bmp!=temp) {
								bmp.recycle();
							}
							bmp=temp;
						} catch(OutOfMemoryError e) {
							Log.e("Out of memory trying to make "+name+" "+power2Width+"x"+power2Height+" (originally "+originalWidth+"x"+originalHeight+")");
							if (power2Width>=power2Height) {
								power2Width/=2;
							}
							else {
								power2Height/=2;
							}
						} 
					}
				}

				// Raw textures need 4 bytes per pixel, because textureLoaded sizes its buffer as
				// width*4*height.
				if (raw && bmp.getConfig() != Bitmap.Config.ARGB_8888) {
					Bitmap temp = bmp.copy(Bitmap.Config.ARGB_8888, false);
					bmp.recycle();
					bmp = temp;
					Log.d("Converted target to ARGB_8888");
				}
			} catch(Exception e) {
				Log.e("Texture not found:"+name);
			}
			// Placeholder 128x128 texture: count%16 gives the column, and count%2048 spans 16 rows
			// of 128, so the colour flips every 8 pixels in each direction to form a checkerboard.
			if (bmp==null || originalWidth==0 || originalHeight==0) {
				// create pseudo-texture
				final int size=128;
				int cols[]=new int[size*size];
				int count=cols.length;
				while(count-->0) {
					cols[count] = (((count%16<8)==(count%2048<1024))?0xFF000000:0xFFFF00FF);
				}
				bmp=Bitmap.createBitmap(cols, size, size, Bitmap.Config.ARGB_8888);
				originalWidth=originalHeight=size;
			}
			
			try {
				// Off the GL thread, the bitmap and sizes are captured in finals and uploaded by a
				// queued Runnable, which also clears threadWaitFlag to release the loader thread.
				if (glThread == Thread.currentThread()) {
					textureLoaded(name, bmp, originalWidth, originalHeight, raw);
				} else {
					final Bitmap finBmp = bmp;
					final int finWidth = originalWidth;
					final int finHeight = originalHeight;
					addRunnable(new Runnable() {
						public void run() {
							textureLoaded(name, finBmp, finWidth, finHeight, raw);
							finBmp.recycle();
							System.gc();
							threadWaitFlag = false;
							Log.d("Sent texture " + name + " on GL thread.");
						}
					});
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public void loadBitmapAsTexture(final String name, Bitmap bmp) {
		
		int originalWidth=bmp.getWidth();
		int originalHeight=bmp.getHeight();
		
		int power2Width=nextPowerOf2(bmp.getWidth());
		int power2Height=nextPowerOf2(bmp.getHeight());
		
		boolean bitmapChanged=(originalWidth!=power2Width) || (originalHeight!=power2Height);
		
		if (bitmapChanged) {
			Bitmap temp=Bitmap.createScaledBitmap(bmp, power2Width, power2Height, true);
			bmp.recycle();
			bmp=temp;
		}
		
		try {
			// Handle bitmap on correct thread.
			if (glThread == Thread.currentThread()) {
				textureLoaded(name, bmp, originalWidth, originalHeight, false);
			} else {
				final Bitmap finBmp = bmp;
				final int finWidth = originalWidth;
				final int finHeight = originalHeight;
				addRunnable(new Runnable() {
					public void run() {
						textureLoaded(name, finBmp, finWidth, finHeight, false);
						finBmp.recycle();
						System.gc();
						threadWaitFlag = false;
						Log.d("Sent texture " + name + " on GL thread.");
					}
				});
			}
			
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Non-raw: creates a GL texture with linear filtering and edge clamping, uploads level 0 and
	 * gives the engine the texture id. Raw: copies the pixels into a byte array and sends both the
	 * stored size and the original size. The GL calls need the current context, so this is only
	 * called on glThread or from a queued Runnable.
	 */
	public void textureLoaded(String name, Bitmap bmp, int originalWidth, int originalHeight, boolean raw) {
		
		if (!raw) {
			int[] texids=new int[1];
			GLES10.glGenTextures(1, texids, 0);
			GLES10.glBindTexture(GL10.GL_TEXTURE_2D, texids[0]);
			GLES10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			GLES10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			GLES10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			GLES10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
			bmp.recycle();
			
			jniTextureReady(name, texids[0], originalWidth, originalHeight);
		} else {
			System.gc();
			// A 512x256 ARGB_8888 bitmap needs 512*4*256 = 524288 bytes.
			int size=bmp.getWidth()*4*bmp.getHeight();
			ByteBuffer buffer = ByteBuffer.allocateDirect(size);
			bmp.copyPixelsToBuffer(buffer);
			// The copy advanced the buffer's position, so it is rewound before get reads from the
			// start.
			buffer.rewind();
			byte[] dat=new byte[size];
			buffer.get(dat);
			jniTextureReadyRaw(name, dat, bmp.getWidth(), bmp.getHeight(), originalWidth, originalHeight);
			bmp.recycle();
		}
	}

	
	public void takePhoto() {
		Log.i("takePhoto Java method called.");

		// Hops to the UI thread before asking the activity for a photo.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.takePhoto();
			}
		});
	}
	
	public void pickPhoto() {
		Log.i("pickPhoto Java method called.");
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.pickPhoto();
			}
		});
	}

	public void soundCommand(String name, int command) {
		audio.handleSoundCommand(command, name);
	}
	
	/**
	 * Opens a fixed store listing through an ACTION_VIEW intent.
	 */
	public void storeBuy(final String name, final String namespace) {
		String url = "market://details?id=com.dalsania.gumballpaid";
		Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( url ) );
		activity.startActivity( browse );
	}

	public void storeStateChanged(final int state, final String name, final String message) {
		Log.i("Received response from Market (for "+name+"): "+message);
		// Store replies are relayed to the engine on the GL thread.
		addRunnable(new Runnable() {
			public void run() {
				jniStoreStateChanged(state, name, message);
			}
		});
	}
	
	
	/**
	 * Time before which a new touch counts as a jab; set to 1 ms after each accepted touch.
	 */
	long nextTouchLock=0;
	int jabcount=0;
	
	public boolean onTouchEvent(MotionEvent event) {
		
		// Touches in the same millisecond as the previous one raise jabcount, and later ones lower
		// it. Once jabcount passes 5, touches are dropped. With seven events in one millisecond,
		// the first is unchecked and the seventh takes jabcount to 6 and is ignored.
		long time=System.currentTimeMillis();
		if (nextTouchLock!=0) {
			if (time<nextTouchLock) {
				jabcount++;
				if (jabcount>5) {
					Log.d("Ouch! Quit jabbing me!");
					return true;
				}
			} else if (jabcount>0) jabcount--;
		}
		nextTouchLock=time+1;
		
		// Engine action codes: 1 down, 2 up, 3 move, 4 cancel; any other action is sent as 0.
		int action=0;
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				action=1;
				break;
			}
			case MotionEvent.ACTION_UP: {
				action=2;
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				action=3;
				break;
			}

			case MotionEvent.ACTION_CANCEL: {
				action=4;
				break;
			}
		}
		
		synchronized(touches) {
			// Coordinates are rotated for the engine: its x is the screen y, and its y is the view
			// width minus the screen x.
			touches.add(new Touch((int)event.getY(), getWidth()-(int)event.getX(), action));
		}
		
		return true;
	}
	
	public void openBrowser(String url) {
		Uri uri=Uri.parse(url);
		Intent intent=new Intent(Intent.ACTION_VIEW,uri);
		activity.startActivity(intent);
	}
	

	/**
	 * Called when the accelerometer reports an accuracy change.
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		boolean dont_care=true;
		if (!dont_care) {
			activity.finish();
		}
	}
	
	/**
	 * Last reading from the sensor callback, read each frame on the GL thread; it is replaced by a
	 * new array rather than updated in place.
	 */
	float accelerometer[] = new float[3];
	
	/**
	 * Called when the accelerometer reports an updated reading.
	 */
	public void onSensorChanged(SensorEvent event) {
		// The system reuses the event's array, so the frame reads a copy.
		accelerometer = event.values.clone();
	}

	/**
	 * The Databank helpers delegate, using the activity as their context.
	 */
	private File getDatabankFile(String name) {
		return Databank.getDatabankFile(activity, name);
	}

	public byte[] databankRead(String filename) {
		return Databank.databankRead(activity, filename);
	}

	public byte[] dataFromFile(String filename) {
		return Databank.dataFromFile(activity, filename);
	}

	public byte[] dataFromInputStream(InputStream is) {
		return Databank.dataFromInputStream(is);
	}


	public void databankWrite(String name, byte[] buffer) {
		Databank.databankWrite(activity, name, buffer);
	}

	public void textCommand(final int command, final int tag, final String message, final int x, final int y, final int width, final int height, final int colour) {
		// handle on the correct thread!
		post(new Runnable() {
			public void run() {
				text.handleTextCommand(command, tag, message, x, y, width, height, colour);
			}
		});
	}
	
	public void showAlert(final String message, final String okButton, final String cancelButton) {
		post(new Runnable() {
			public void run() {
				AlertDialog.Builder builder=new AlertDialog.Builder(activity)
					.setMessage(message);
				// Buttons are added only for non-empty labels, and the Text object handles their
				// clicks.
				if (okButton!=null && okButton.length()>0) builder = builder.setPositiveButton(okButton, text);
				if (cancelButton!=null && cancelButton.length()>0) builder = builder.setNegativeButton(cancelButton,  text);
				builder.create().show();
			}
		});
	}
	
	public void setThumbnailImage(int w, int h, byte[] data)  {
		thumbnails.setThumbnailImage(w, h, data);
	}

	public void triggerShareInterface(final int tag) {
		// Posted to the UI thread, like textCommand.
		post(new Runnable() {
			public void run() {
				sharing.handleShareCommand(tag);
			}
		});
	}

	public void chartboostShowInterstitial() {
		activity.chartboostShowInterstitial();
	}
	public void chartboostShowMoreGames() {
		activity.chartboostShowMoreGames();
	}

	void thumbnailCommand(final int command, final int index, final int renameTo) {
		// Posted to the UI thread, like textCommand.
		post(new Runnable() {
			public void run() {
				thumbnails.handleThumbnailCommand(command, index, renameTo);
			}
		});
	}
	
	public void onTextChanged(final String tag, final String newText) {
		// UI-side callbacks go the other way, onto the GL thread through addRunnable, so the
		// engine is only called from the frame loop.
		addRunnable(new Runnable() {
			public void run() {
				jniTextChanged(tag, newText);
			}
		});
	}
	
	public void onAlertButton(final int code) {
		addRunnable(new Runnable() {
			public void run() {
				jniAlertButton(code);
			}
		});
	}
	
	public void onClearTextures() {
		addRunnable(new Runnable() {
			public void run() {
				jniClearTextures();
			}
		});
	}
	
	
	/**
	 * Sends one event with a single parameter to Flurry.
	 */
	public void logFlurryEvent(String eventName, String paramName, String value) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(paramName, value);
		FlurryAgent.logEvent(eventName, params);
	}

	
	/**
	 * Holds coordinates already rotated into engine space by onTouchEvent.
	 */
	private class Touch {
		public int x,y,action;
		public Touch(int x1, int y1, int a1) {
			x=x1;
			y=y1;
			action=a1;
		}
	}
	
	
	/** Native methods **/
	private native void jniInit(int bootTo);
	private native void jniRun(float elapsed);
	private native void jniTouch(int x, int y, int action);
	private native void jniAcceleration(float x, float y, float z);
	private native void jniSurfaceChanged(int width, int height);
	private native void jniTextChanged(String tag, String newValue);
	private native void jniClearTextures();
	private native void jniTextureReady(String name, int texId, int imageWidth, int imageHeight);
	private native void jniTextureReadyRaw(String name, byte[] data, int actualWidth, int actualHeight, int imageWidth, int imageHeight);
	private native void jniAlertButton(int code);
	private native void jniReloadTextures();
	private native void jniStoreStateChanged(int transresponse, String namespace, String message);
	
	
	static {
		// Loads the native library when the class loads, before any native method can be called.
		System.loadLibrary("gumball");
	}
	


}
