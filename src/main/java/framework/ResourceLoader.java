/*
 * Reads a binary descriptor of package lengths and resource offsets, records which resources are
 * requested, and then reads the requested ones from numbered package files. Resources are located
 * by a byte offset counted across all packages end to end, and each resource starts with a type
 * byte that picks its loader from typeLoaders. Call loadDescriptor first, then request, then
 * loadResourceFiles. If loading is true, loadResourceFiles only opens package 0, and
 * loadIncremental must then be called repeatedly until loaded reaches requestCount +
 * lazyRequestCount. Sprite queries and drawing use the loaded PartGroup resources and the
 * SpriteSet taken from resource 0.
 */
package framework;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class ResourceLoader
{

	/**
	 * RENDER_TIME is the per-call budget in milliseconds for loadIncremental.
	 */
	public ResourceLoader()
	{
		RENDER_TIME = 10;
		requestCount = 0;
		lazyRequestCount = 0;
	}

	/**
	 * The instance is created on the first call and shared by every later call.
	 */
	public static ResourceLoader getInstance()
	{
		if(instance == null)
			instance = new ResourceLoader();
		return instance;
	}
	public final void loadDefaultDescriptor()
	{
		loadDescriptor("d");
	}

	/**
	 * The descriptor is an unused int, the package count, one length per package, the resource
	 * count, then one start offset per resource; totalLen, the sum of the package lengths, marks
	 * where the last resource ends.
	 */
	public final void loadDescriptor(String s)
	{
		DataInputStream datainputstream;
		String s3;
		datainputstream = null;
		s3 = (new StringBuffer()).append(s).append(".bin").toString();
		System.out.println((new StringBuffer()).append("loadDescriptData:").append(s3).toString());
		try
		{
			datainputstream = new DataInputStream(AppCanvas.getProjectData().midlet.getClass().getResourceAsStream(s3));
			// the first header value is not used
			datainputstream.readInt();
			nPackage = datainputstream.readInt();
			if(packageLen != null)
				packageLen = null;
			packageLen = new int[nPackage];
			totalLen = 0;
			for(int j = 0; j < nPackage; j++)
			{
				packageLen[j] = datainputstream.readInt();
				totalLen += packageLen[j];
			}

			nRes = datainputstream.readInt();
			if(resIndices != null)
				resIndices = null;
			resIndices = new int[nRes];
			if(requested != null)
				requested = null;
			// Fresh arrays drop all earlier requests and loaded resources.
			requested = new boolean[nRes];
			if(res != null)
				res = null;
			res = new Loadable[nRes];
			for(int k = 0; k < nRes; k++)
			{
				resIndices[k] = datainputstream.readInt();
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		finally
		{
			try
			{
				if(datainputstream != null)
					datainputstream.close();
			}
			catch(Exception exception1)
			{
			}
		}

	}

	/**
	 * A repeated index is ignored, so each resource is counted once; requests made while
	 * incrementalLoading is set count as lazy.
	 */
	public final void request(int i)
	{
		if(requested[i])
			return;
		requested[i] = true;
		if(incrementalLoading)
			lazyRequestCount++;
		else
			requestCount++;
	}

	/**
	 * The counters are not reset here, only the flags and the loaded objects.
	 */
	public final void clearRequests()
	{
		for(int i = 0; i < requested.length; i++)
		{
			requested[i] = false;
			res[i] = null;
		}

	}

	public final void startLoading()
	{
		loadResourceFiles("r");
	}

	public final void loadResourceFiles(String s)
	{
		// The early return below leaves incrementalLoading set.
		incrementalLoading = true;
		if(typeLoaders == null || typeLoaders.length == 0)
		{
			return;
		}
		for(int j = 0; j < requested.length; j++)
			if(!requested[j] && res[j] != null)
				res[j] = null;

		System.gc();
		try
		{
			packageFile = (new StringBuffer()).append(s).append(0).append(".bin").toString();
			nowDataInputStream = new DataInputStream(AppCanvas.getProjectData().midlet.getClass().getResourceAsStream(packageFile));
			nowPackageIndex = 0;
			nowPackageStart = 0;
			if(loading)
			{
				loaded = 0;
				nextLoadIndex = 0;
			} else
			{
				// Without incremental mode, every index is visited in order, and the stream is
				// kept in step with the offsets by skipping the resources that are not read. For
				// example, with package lengths [100, 80], offset 120 is at or past 0+100, so
				// package 1 is opened and 20 bytes are skipped.
				for(int k = 0; k < requested.length; k++)
					if(requested[k] && res[k] == null)
					{
						// Reads must move forward only. An offset before the current package start
						// means the stream has already passed this resource; it is then read anyway
						// from the wrong place.
						// A resource at or past the end of the current package needs the package
						// file that holds it to be opened, then a skip to its offset within that
						// file.
						if(resIndices[k] >= nowPackageStart + packageLen[nowPackageIndex])
						{
							if(nowDataInputStream != null)
							{
								nowDataInputStream.close();
								nowDataInputStream = null;
							}
							int l = findPackage(resIndices[k]);
							nowPackageIndex = l;
							nowPackageStart = getPackageOffset(nowPackageIndex);
							packageFile = (new StringBuffer()).append(s).append(nowPackageIndex).append(".bin").toString();
							nowDataInputStream = new DataInputStream(AppCanvas.getProjectData().midlet.getClass().getResourceAsStream(packageFile));
							nowDataInputStream.skipBytes(resIndices[k] - nowPackageStart);
						}
						// The length includes the type byte.
						int i1 = getResourceLength(k);
						// Each resource begins with a one-byte type that selects the entry in
						// typeLoaders, so the payload passed on is one byte shorter than the resource
						// length.
						byte byte0 = nowDataInputStream.readByte();
						System.out.println((new StringBuffer()).append("loadResource res index: ").append(k).append("  res type:").append(byte0).append(" resLen:").append(i1).toString());
						res[k] = typeLoaders[byte0].load(nowDataInputStream, i1 - 1);
					} else
					{
						int j1 = getResourceLength(k);
						nowDataInputStream.skipBytes(j1);
					}

			}
		}

		catch(Exception exception)
		{
			exception.printStackTrace();
			return;


		}
		finally
		{
			// This runs even after the return in the catch block, so the stream is still closed on
			// failure.
			if(!loading)
				try
				{
					if(useSpriteRenderer)
						spriteSet = (SpriteSet)getResource(0);
					if(nowDataInputStream != null)
					{
						nowDataInputStream.close();
						nowDataInputStream = null;
						System.gc();
					}
				}
			catch(Exception exception1)
			{
			}
		}
	}


	/**
	 * When everything counted is loaded, this finishes the load: it resets the counters, clears
	 * incrementalLoading, sets spriteSet and closes the stream. Exceptions are ignored.
	 */
	public final void loadIncremental()
	{
	label1:
		{
			try
			{
				if(loaded >= requestCount + lazyRequestCount)
				{
					incrementalLoading = false;
					requestCount = 0;
					lazyRequestCount = 0;
					if(useSpriteRenderer)
						spriteSet = (SpriteSet)getResource(0);
					if(nowDataInputStream != null)
					{
						nowDataInputStream.close();
						nowDataInputStream = null;
					}
					break label1;
				}
				long l = System.currentTimeMillis();
				long l1 = 0L;
                
				// The stream is expected to sit at the start of index nextLoadIndex, left there by
				// the previous call.
				for(int i = nextLoadIndex; i < requested.length; i++)
				{
					if(!requested[i] || res[i] != null)
					{
                  
						int k = getResourceLength(i);
						nowDataInputStream.skipBytes(k);
						// Skipping the last index forces loaded to the total, so the next call
						// finishes the load.
						if(i == requested.length - 1)
						{
							nextLoadIndex = i + 1;
							loaded = requestCount + lazyRequestCount;
						}
					} else
					{
						if(resIndices[i] >= nowPackageStart + packageLen[nowPackageIndex])
						{
							if(nowDataInputStream != null)
							{
								nowDataInputStream.close();
								nowDataInputStream = null;
							}
							int j = findPackage(resIndices[i]);
							nowPackageIndex = j;
							nowPackageStart = getPackageOffset(nowPackageIndex);
							// The package name prefix here is always "r".
							packageFile = (new StringBuffer()).append("r").append(nowPackageIndex).append(".bin").toString();
							nowDataInputStream = new DataInputStream(AppCanvas.getProjectData().midlet.getClass().getResourceAsStream(packageFile));
							nowDataInputStream.skipBytes(resIndices[i] - nowPackageStart);
						}
						int l2 = getResourceLength(i);
						byte byte0 = nowDataInputStream.readByte();
						res[i] = typeLoaders[byte0].load(nowDataInputStream, l2 - 1);
						loaded++;
						long l3 = System.currentTimeMillis();
						// stop once the time budget for this call is used up
						if(l3 - l >= RENDER_TIME || i == requested.length - 1)
						{
							nextLoadIndex = i + 1;
							if(i == requested.length - 1)
								loaded = requestCount + lazyRequestCount;
							break label1;
						}
					}
				}

			}
			catch(Exception exception) { }
		}
	}

	public final Loadable getResource(int i)
	{
		return res[i];
	}

	public final int getSpriteIndex(Tile tile)
	{
		int i = 0;
		try
		{
			i = spriteSet.lookupCell(tile);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
			return 0;
		}
		return i;
	}

	public static int getSpriteId(int i)
	{
		// Sprite index in the top 16 bits; for example 0x00030005 gives sprite 3 and motion 5, and
		// bits 8 to 15 are ignored.
		return (i & 0xffff0000) >>> 16;
	}

	public static int getMotionId(int i)
	{
		return i & 0xff;
	}

	/**
	 * Returns 0 on any exception, including a sprite resource that is not loaded yet; a failed
	 * cell lookup gives 0, which decodes to sprite 0, motion 0.
	 */
	public final int getAnimationLength(Tile tile)
	{
		try
		{
			int j = getSpriteIndex(tile);
			int k = getSpriteId(j);
			int l = getMotionId(j);
			PartGroup partgroup = (PartGroup)getResource(k);
			return partgroup.getPartCount(l);
		}
		catch(Exception exception)
		{
		}
		return 0;
	}

	public final int getFrameLength(int i, int j)
	{
		try
		{
			PartGroup partgroup = (PartGroup)getResource(i);
			return partgroup.getPartCount(j);
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer()).append("getFrameLength error: sprite:").append(i).append(" motion:").append(j).toString());
			exception.printStackTrace();
		}
		return 0;
	}

	public final int frameMetric(int i, int j, int k, int l)
	{
		int i1 = 0;
		// A ClassCastException from this cast escapes, but a null resource fails inside the try
		// and yields 0.
		PartGroup partgroup = (PartGroup)getResource(i);
		try
		{
			i1 = partgroup.getValue(j, k, l);
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer()).append("frameMetric error: sprite:").append(i).append(" motion:").append(j).append(" frameID:").append(k).toString());
			exception.printStackTrace();
		}
		return i1;
	}

	public final void drawSprite(Graphics g, int i, int j, int k, int l, int i1)
	{
		// No handling here: a resource that is not loaded makes the call throw to the caller.
		PartGroup partgroup = (PartGroup)getResource(i);
		partgroup.paint(g, j, k, l, i1);
	}

	public final void drawFrame(Graphics g, int i, int j, int k, Tile spriteRef)
	{
		spriteSet.paint(g, i, j, k, spriteRef.getIndex(), spriteRef);
	}

	private int getResourceLength(int i)
	{
		// For example, offsets [0, 40, 100] with totalLen 180 give lengths 40, 60 and 80.
		int j = i >= nRes - 1 ? totalLen : resIndices[i + 1];
		return j - resIndices[i];
	}

	private int findPackage(int i)
	{
		// Adds package lengths until the running end passes the offset; an offset of totalLen or
		// more falls through and returns 0.
		int j = 0;
		int k = 0;
		for(int l = 0; l < nPackage; l++)
		{
			j += packageLen[l];
			if(i < j)
			{
				k = l;
				break;
			}
		}

		return k;
	}

	private int getPackageOffset(int i)
	{
		int j = 0;
		// Sum of the lengths of all earlier packages, which is the global offset where package i
		// begins.
		for(int k = 0; k < i; k++)
			j += packageLen[k];

		return j;
	}

	static private ResourceLoader instance = null;
	/**
	 * Chooses between reading everything in loadResourceFiles and spreading the work over
	 * loadIncremental calls.
	 */
	public boolean loading;
	public boolean incrementalLoading;
	private SpriteSet spriteSet;
	public boolean useSpriteRenderer;
	Loadable res[];
	public int RENDER_TIME;
	public int requestCount;
	public int lazyRequestCount;
	public int loaded; //已经加载好的素材数量
	/**
	 * Index where the next loadIncremental call resumes.
	 */
	private int nextLoadIndex;
	public Tile descriptors[];
	public long crcTable[];
	public Loadable typeLoaders[];
	private String packageFile;
	DataInputStream nowDataInputStream = null;
	private int nPackage;
	private int packageLen[];
	private int totalLen;
	private int nRes;
	/**
	 * Global start offset of each resource, increasing with the index.
	 */
	private int resIndices[];
	private boolean requested[];
	/**
	 * The package file now open and its global start offset.
	 */
	private int nowPackageIndex = 0;
	private int nowPackageStart = 0;

}
