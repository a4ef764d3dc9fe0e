package com.yixia.videoeditor.mediacodec;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

/**
 * Holds state associated with a Surface used for MediaCodec decoder output.
 * <p>
 * The (width,height) constructor for this class will prepare GL, create a SurfaceTexture,
 * and then create a Surface for that SurfaceTexture.  The Surface can be passed to
 * MediaCodec.configure() to receive decoder output.
 * <p>
 * When a frame arrives, we latch the texture with updateTexImage.
 */
public class OutputSurface implements SurfaceTexture.OnFrameAvailableListener {
    private String TAG = "DecodeOutputSurface";
    private boolean m_verbose = true;
    
    private EGLDisplay m_eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext m_eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface m_eglSurface;
    private int m_eglVersion;
    private EGLConfig m_eglConfig;
    
    private SurfaceTexture m_surfaceTexture;
    private Surface m_surface = null;
    private int m_texID = 0;
    
    private Object m_frameSyncObject = new Object();     // guards m_frameAvailable
    private boolean m_frameAvailable = false;


    /**
     * Creates a SurfaceTexture using an EGL context shared with the current one.
     */
    OutputSurface(int width, int height) {
        // The new context shares objects with whatever context is current on the calling thread,
        // so that context can sample the texture created below.
        initEGL(width, height, EGL14.eglGetCurrentContext());

        // glGenTextures acts on the current context, so this context must be current first or the
        // texture name would belong to another context.
        makeCurrent();

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);

        m_texID = textures[0];
        // The SurfaceTexture is bound to this texture name, so updateTexImage must run on a thread
        // where this context is current.
        m_surfaceTexture = new SurfaceTexture(m_texID);
        m_surface = new Surface(m_surfaceTexture);
        
        m_surfaceTexture.setOnFrameAvailableListener(this);

    	Log.e(TAG, "mcsrc outputsurface create thread id:"+String.valueOf(Thread.currentThread().getId()));
    }
    
    
    /**
     * Prepares EGL.  We want a GLES 2.0 context and a surface that supports pbuffer.
     */
    public boolean initEGL(int width, int height, EGLContext shareEglContext) {
        m_eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (m_eglDisplay == EGL14.EGL_NO_DISPLAY) {
            Log.d(TAG, "mcsrc unable to get EGL14 display");
            return false;
        }
        int[] version = new int[2];

        // version[0] receives the EGL major version and version[1] the minor.
        if (!EGL14.eglInitialize(m_eglDisplay, version, 0, version, 1)) {
            m_eglDisplay = null;
            Log.d(TAG, "mcsrc unable to initialize EGL14");
            return false;
        }
        
        EGLConfig config = getConfig();
        if (config == null) {
        	Log.d(TAG, "mcsrc get Config failed!");
        	return false;
        }

        // Asks for a GLES 2.0 context, matching the EGL_OPENGL_ES2_BIT required in getConfig.
        int[] attr_list = {
        		EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
        		EGL14.EGL_NONE
        };
        
        EGLContext ctx = EGL14.eglCreateContext(m_eglDisplay, config, shareEglContext, attr_list, 0);

        m_eglConfig = config;
        m_eglContext = ctx;
        m_eglVersion = 2;
        
        // The pbuffer is an offscreen surface of width x height; it only gives the context
        // something to be current on.
        int[] surfaceAttribs = {
        	EGL14.EGL_WIDTH, width, 
                EGL14.EGL_HEIGHT, height,
                EGL14.EGL_NONE
        };
        m_eglSurface = EGL14.eglCreatePbufferSurface(m_eglDisplay, m_eglConfig, surfaceAttribs, 0);
        if (m_eglSurface == EGL14.EGL_NO_SURFACE) {
            Log.d(TAG, "mcsrc eglCreatePbufferSurface failed");
            return false;
        }
        
        return true;
    }

    private EGLConfig getConfig() {

        // the trailing "0, EGL_NONE" pair is unused padding after the terminator
        int[] attribList = {
			EGL14.EGL_RED_SIZE, 8,
                	EGL14.EGL_GREEN_SIZE, 8,
                	EGL14.EGL_BLUE_SIZE, 8,
                	EGL14.EGL_ALPHA_SIZE, 8,
			EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
       	        	EGL14.EGL_NONE, 0,
       	        	EGL14.EGL_NONE
        };

        // Only one config is requested, and the first match is used.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(m_eglDisplay, attribList, 0, configs, 0, configs.length,
                numConfigs, 0)) {
            Log.w(TAG, "mcsrc unable to find RGB8888 / 2 EGLConfig");
            return null;
        }
        return configs[0];
    }

    /**
     * Discard all resources held by this class, notably the EGL context.  Also releases the
     * Surface and SurfaceTexture created by our constructor.
     */
    public void release() {
        // Surface and SurfaceTexture are released before the context that owns their texture is
        // destroyed.
        if (m_surface != null) {
            m_surface.release();
            m_surface = null;
        }
        if (m_surfaceTexture != null) {
            m_surfaceTexture.release();
            m_surfaceTexture = null;
        }
        if (m_eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // Unbinds the context from this thread before destroying it.
            EGL14.eglMakeCurrent(m_eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(m_eglDisplay, m_eglSurface);
            EGL14.eglDestroyContext(m_eglDisplay, m_eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(m_eglDisplay);
        }
        
        // Resetting the handles makes a second release() skip the EGL teardown.
        m_eglDisplay = EGL14.EGL_NO_DISPLAY;
        m_eglContext = EGL14.EGL_NO_CONTEXT;
        m_eglSurface = EGL14.EGL_NO_SURFACE;
        m_eglConfig = null;
    }

    /**
    * Makes our EGL context and surface current.
    */
    public void makeCurrent() {
        if (m_eglDisplay == EGL14.EGL_NO_DISPLAY) {
            Log.d(TAG, "mcsrc NOTE: makeCurrent w/o display");
        }
        if (!EGL14.eglMakeCurrent(m_eglDisplay, m_eglSurface, m_eglSurface, m_eglContext)) {
            Log.d(TAG, "mcsrc eglMakeCurrent(draw,read) failed");
       }
    }

    /**
    * Returns the Surface that receives decoder output.
    */
    public Surface getSurface() {
    	return m_surface;
    }

    /**
     * Latches the next buffer into the texture.  Must be called from the thread that created
     * the OutputSurface object.  (More specifically, it must be called on the thread
     * with the EGLContext that contains the GL texture object used by SurfaceTexture.)
     */
    public boolean awaitNewImage() {
        final int TIMEOUT_MS = 3000;

        synchronized (m_frameSyncObject)
        {
        	// A timeout only logs and waits again, so this blocks until a frame arrives and never
        	// returns false.
        	while (!m_frameAvailable)
        	{
                try {
                    m_frameSyncObject.wait(TIMEOUT_MS);
                    if (!m_frameAvailable) {
                    	Log.d(TAG, "mcsrc Surface frame wait timed out");
                    }
                } catch (InterruptedException ie) {
    		    	// shouldn't happen
                    throw new RuntimeException(ie);
                }
            }
            // Cleared before updateTexImage so the next onFrameAvailable can set it again.
            m_frameAvailable = false;
        }

    	Log.e(TAG, "mcsrc updateTexImage thread id:"+String.valueOf(Thread.currentThread().getId()));
    	// Latches the newest decoded frame into m_texID and updates the transform matrix.
    	m_surfaceTexture.updateTexImage();
    	return true;
    }
	
    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        if (m_verbose) Log.d(TAG, "mcsrc new frame available");
        synchronized (m_frameSyncObject) {
            // Each frame must be consumed by awaitNewImage before the next one arrives; otherwise
            // this throws.
            if (m_frameAvailable) {
                throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
            }
            m_frameAvailable = true;
            m_frameSyncObject.notifyAll();
        }
    }
    
    public void GetTransformMatrixOfSurfaceTexture(float[] stMatrix) {
    	if (m_surfaceTexture != null) {
    		// stMatrix needs 16 floats; it is left untouched after release().
    		m_surfaceTexture.getTransformMatrix(stMatrix);
    	}
    }
    
    public int GetTextureID() {
    	return m_texID;
    }  
}
