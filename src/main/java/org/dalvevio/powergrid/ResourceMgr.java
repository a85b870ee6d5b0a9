/*
 * Fetches image and sound resources by numeric id from an HTTP host, keeps their bytes in a
 * size-capped file cache with a text journal and in an in-memory table, and decodes bitmaps on a
 * shared five-thread pool. GetImage creates a TCachedImg on the first request, and its getBitmap
 * queues an ImgLoader (disk or network, then decode) or an ImgDecoder, returning null until a
 * bitmap exists. Each bitmap it returns holds a reference until ReleaseImage. Handler-posted
 * runnables hand heap maintenance (every 5 s, only while active) and disk trimming (every minute,
 * from Init) to the pool. When memory stays short, the downscale factor grows, the disk cache is
 * emptied and unused heap entries are freed, so later downloads ask for a smaller scale.
 */
package org.dalvevio.powergrid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Extends Handler so the maintenance runnables can be posted and re-posted on the looper of the
 * thread that first calls Get().
 */
public class ResourceMgr extends Handler
{
	private final static String TAG = "ResourceMgr";

	private final static String JOURNAL_FILE = "_journal.txt";
	
	/**
	 * The disk cap is 64 MiB; DiskCacheMaintenance also caps the entry count at 4096.
	 */
	private static final long DISK_CACHE_SIZE = 64*1024*1024;

	// Maintenance intervals in ms: unused bitmaps go after 5 s idle (FreeUnusedHeapData), so the
	// heap is looked at every 5 s; the disk cache grows only by downloads, so a minute will do.
	private static final long DISK_CACHE_INT = 60*1000;

	private static final long HEAP_CACHE_INT = 5*1000;

	/**
	 * Shared by image loads and decodes, sound playback, cache clearing and both maintenance jobs,
	 * so at most five of these run at once.
	 */
	private static ExecutorService m_xExe = Executors.newFixedThreadPool(5);

	/**
	 * Keyed by resource id; the synchronized wrapper guards single calls, and loops elsewhere copy
	 * the keys to an array first so other threads can add or remove entries while they run.
	 */
	private Map<Long, TCachedImg> m_hCacheMem = Collections.synchronizedMap( new HashMap<Long, TCachedImg>() );
	/**
	 * Mirrors the rsc_<id>.dat files in the cache directory and the journal lines.
	 */
	private Map<Long, TDiskCacheEnt> m_hCacheDsk = Collections.synchronizedMap( new HashMap<Long, TDiskCacheEnt>() );

	/**
	 * Divides the view scale in the download's sc parameter and scales the low-memory threshold in
	 * CacheMaintenance.
	 */
	private float m_fDownscaleFactor;
	/**
	 * DownloadRsc appends the id and the sc parameter directly to this prefix.
	 */
	private String m_sURL;

	/**
	 * Compressed bytes still held after the last FreeUnusedHeapData pass; CacheMaintenance turns
	 * it into an idle limit.
	 */
	private int m_iDataSizeLast = 0;

	private static ResourceMgr ms_xInst = null;

	private boolean m_bActive = false;

	/**
	 * False means the disk table has changed since the journal was written, so FlushCache must
	 * write it.
	 */
	private boolean m_bFileCacheValid = true;

	private String m_sCacheDir;

	/**
	 * Consecutive CacheMaintenance runs that ended above the low-memory threshold.
	 */
	private int m_iLowMemoryCounter = 0;

	private ResourceMgr()
	{
	}

	/**
	 * The saved factor is loaded and the journal is read and reconciled before the first disk trim
	 * is posted, so that trim sees the full table.
	 */
	public void Init(String p_sCacheDir)
	{
		SetDownscaleFactorValue(PowerGridApp.GetSettings().GetF("downscaleFactor"));
		m_sCacheDir = p_sCacheDir;
		InitCache();
		post(m_xDiskMaintRunnable);
	}

	/**
	 * Waiting for the pool before FlushCache lets downloads that are still running add their
	 * entries before the journal is written.
	 */
	public void Shut()
	{
		removeCallbacks(m_xDiskMaintRunnable);
		
		m_xExe.shutdown(); // Disable new tasks from being submitted
		try
		{
			// Wait a while for existing tasks to terminate
			if (!m_xExe.awaitTermination(4, TimeUnit.SECONDS))
			{
				m_xExe.shutdownNow(); // Cancel currently executing tasks

				// Wait a while for tasks to respond to being cancelled
				if (!m_xExe.awaitTermination(4, TimeUnit.SECONDS))
					System.err.println("Pool did not terminate");
			}
		} catch (InterruptedException ie)
		{
			// (Re-)Cancel if current thread also interrupted
			m_xExe.shutdownNow();
			// Preserve interrupt status
			Thread.currentThread().interrupt();
		}
		FlushCache();
		m_xExe = null;
		ms_xInst = null;
	}

	/**
	 * InitCache parses the id back out of this name, so the prefix and suffix must stay four
	 * characters each.
	 */
	private static String GetRscCacheFileName(long p_iCS)
	{
		return "rsc_" + p_iCS + ".dat";
	}

	private static void DecodeImage(TCachedImg xCI)
	{
		if (xCI.m_xBmp == null && xCI.m_aData != null)
		{
			// m_aData holds the bytes as stored on disk, which pass through Util.Uncompress before
			// BitmapFactory sees them.
			byte[] aData = Util.Uncompress(xCI.m_aData);
			xCI.m_xBmp = BitmapFactory.decodeByteArray(aData, 0, aData.length);
			if (xCI.m_xBmp == null)
			{
				Log.e(TAG, "Failed to Decode Image: " + xCI.m_iID + " Sz:"
						+ xCI.m_aData.length);
				// Dropping the bytes makes the next getBitmap submit an ImgLoader, so an
				// undecodable resource is fetched again rather than decoded again.
				xCI.m_aData = null;
			} else
			{
				xCI.access();
			}
		}
	}

	public void SetActive(boolean p_bActive)
	{
		if (!p_bActive)
		{
			// A duration of -1 is below any age, so every unused heap entry is freed.
			FlushCache();
			FreeUnusedHeapData(-1);
		}

		// This guard keeps the heap runnable from being posted twice, which would double the
		// maintenance rate.
		if (m_bActive != p_bActive)
		{
			m_bActive = p_bActive;

			if (p_bActive)
			{
				post(m_xHeapMaintRunnable);
			} else
			{
				removeCallbacks(m_xHeapMaintRunnable);
			}
		}

	}

	public boolean IsActive()
	{
		// Images are withheld while the start activity reports itself active.
		StartActivity xSA = PowerGridApp.Get().getStartActivity();
		return (m_bActive && (xSA == null || !xSA.IsActive()));
	}

	/**
	 * Replaces the journal with one "id lastAccessMs size" line per disk entry; returns at once if
	 * nothing changed or no directory is set.
	 */
	private void FlushCache()
	{
		if (m_bFileCacheValid || m_sCacheDir == null || m_sCacheDir.length() < 0)
		{
			return;
		}

		File xCD = new File(m_sCacheDir);
		if (!xCD.exists())
			xCD.mkdirs();

		// write journal
		File xJF = new File(m_sCacheDir, JOURNAL_FILE);
		Writer os = Util.WriterCreateBufferedFileO(xJF);
		if (os != null)
		{
			Long[] aiKeys = m_hCacheDsk.keySet().toArray(new Long[m_hCacheDsk.size()]);
			for (int j = 0; j < aiKeys.length; j++)
			{
				TDiskCacheEnt xCE = m_hCacheDsk.get(aiKeys[j]);
				if (xCE != null)
				{
					String sL = xCE.m_iID + " " + xCE.m_iLastAcc + " " + xCE.m_iSize + "\n";
					Util.WriterWrite(os, sL);
				}
			}
			Util.WriterClose(os);
		}
	}

	/**
	 * Journal lines whose file is gone are dropped, and rsc_ files missing from the journal are
	 * added with their modification time and length, which marks the journal dirty either way. A
	 * non-numeric field or file id makes Long.parseLong throw out of Init.
	 */
	private void InitCache()
	{
		if (m_sCacheDir == null || m_sCacheDir.length() < 0)
		{
			return;
		}
		// The trailing slash matters, because SndPlayer concatenates a file name directly onto
		// this path.
		m_sCacheDir = m_sCacheDir + "/RscCache/";

		File xCD = new File(m_sCacheDir);
		if (!xCD.exists())
			xCD.mkdirs();

		// read journal
		File xJF = new File(m_sCacheDir, JOURNAL_FILE);
		if (xJF.exists())
		{
			InputStream is = Util.StreamCreateBufferedFileI(xJF);
			while (is != null)
			{
				String sL = Util.StreamReadLine(is);
				if (sL == null || sL.length() <= 0)
					break;

				String[] asL = sL.split(" ");
				// Lines without exactly three space-separated fields are skipped.
				if (asL.length == 3)
				{
					long iCS = Long.parseLong(asL[0]);
					long iLastAcc = Long.parseLong(asL[1]);
					long iSize = Long.parseLong(asL[2]);

					File xF = new File(m_sCacheDir, GetRscCacheFileName(iCS));
					if (!xF.exists())
					{
						Log.w(TAG, "InitCache: file lost: " + iCS);
						m_hCacheDsk.remove(iCS);
						m_bFileCacheValid = false;
						continue;
					}

					m_hCacheDsk.put(iCS, new TDiskCacheEnt(iCS, iLastAcc, iSize));
				}
			}
			Util.StreamClose(is);
		}

		// validate disk cache
		File[] axF = xCD.listFiles();
		for (int iF = 0; iF < axF.length; iF++)
		{
			File xF = axF[iF];
			if (!xF.isDirectory())
			{
				// validate cache entry
				String sName = xF.getName();

				if (sName == null | sName.length() < 1 || sName.startsWith("_")
						|| !sName.startsWith("rsc_"))
				{
					continue;
				}

				// Strips "rsc_" and ".dat", e.g. rsc_123.dat gives 123.
				long iCS = Long.parseLong(sName.substring(4, sName.length() - 4));
				// GetImage rejects id 0, and DiskCacheDeleteLast uses 0 to mean none found, so a
				// file with that id is not listed.
				if (iCS == 0 || m_hCacheDsk.containsKey(iCS))
					continue;

				// file not in cache table => add
				Log.w(TAG, "InitCache: file found: " + xF.getName());
				m_bFileCacheValid = false;
				m_hCacheDsk.put(iCS, new TDiskCacheEnt(iCS, xF.lastModified(), xF.length()));
			}
		}
	}

	/**
	 * Resets the factor to 1.0, the lowest allowed, and queues the cache clear on the pool, so
	 * this returns before clearing is done.
	 */
	public void ResetCache()
	{
		SetDownscaleFactor(1.0f, false);
	}

	/**
	 * These static runnables reach the instance through Get() when they run, so one object serves
	 * every post and submit.
	 */
	private final static Runnable m_xHeapMaintRunnableExe = new Runnable() {
		@Override
		public void run()
		{
			ResourceMgr.Get().CacheMaintenance(false);
		}
	};

	private final static Runnable m_xClearCacheRunnableExe = new Runnable() {
		@Override
		public void run()
		{
			ResourceMgr.Get().ClearCache();
		}
	};

	/**
	 * Synchronized, so two clears, whether queued or blocking, run one after the other.
	 */
	private synchronized void ClearCache()
	{
		SetActive(false); // save diskcache state
		// The table is emptied repeatedly until it stays empty, because downloads on other threads
		// can add entries while files are deleted.
		while (true)
		{
			if (m_hCacheDsk.isEmpty())
			{
				m_bFileCacheValid = false;
				// With a tabs activity, bitmap invalidation runs on that activity's thread and the
				// maintenance follows on the pool; without one, the maintenance runs here.
				final TabsActivity xTA = PowerGridApp.Get().getTabsActivity();
				if (xTA != null)
				{
					xTA.post(new Runnable() {
						@Override
						public void run()
						{
							// wait until a running invalidation has finished
							if (xTA.IsInvalidating())
							{
								// Retries every 100 ms until the earlier invalidation clears its
								// flag.
								xTA.postDelayed(this, 100);
							} else
							{
								xTA.SetInvalidating(true);
								xTA.InvalidateBitmaps();
								// SetActive(true) comes last, so GetImage keeps returning null
								// until the unused entries are freed and the invalidating flag is
								// off.
								ResourceMgr.m_xExe.submit(new Runnable() {
									@Override
									public void run()
									{
										// collect garbage, release spares
										ResourceMgr.this.CacheMaintenance(true);

										// UI restore
										xTA.SetInvalidating(false);

										// cleanup finished
										ResourceMgr.this.SetActive(true);
									}
								});

							}
						}
					});
				} else
				{
					// collect garbage, release spares
					CacheMaintenance(true);

					// cleanup finished
					SetActive(true);
				}
				return;
			}

			// delete all disk cache files
			Log.w(TAG, "ResetCache");
			Long[] aiKeys = m_hCacheDsk.keySet().toArray(new Long[m_hCacheDsk.size()]);
			for (int j = 0; j < aiKeys.length; j++)
			{
				TDiskCacheEnt xCE = m_hCacheDsk.get(aiKeys[j]);
				m_hCacheDsk.remove(aiKeys[j]);
				if (xCE != null)
				{
					File xF = new File(m_sCacheDir, GetRscCacheFileName(xCE.m_iID));
					if (xF.exists())
						xF.delete();
				}
			}
		}
	}

	private void IncDownscaleFactor(boolean p_bBlock)
	{
		m_iLowMemoryCounter = 0;
		// E.g. a factor of 1.0 with view scale 1.5 becomes 1.7; resetting the counter gives the
		// new level three fresh checks.
		SetDownscaleFactor(Math.max(m_fDownscaleFactor, (float) PowerGridApp.m_fViewScale) + .2f,
				p_bBlock);
	}

	private void SetDownscaleFactorValue(float p_fValue)
	{
		// E.g. with view scale 1.0, a request of 0.5 becomes 1.0 and one of 5.0 becomes 4.0; the
		// result is saved for the next Init.
		m_fDownscaleFactor = Math.min(Math.max(p_fValue, 1.0f), // no upscaling => 1.0
				// limit quality to use
				(float) PowerGridApp.m_fViewScale * 4);

		Log.v(TAG, "Set downscaleFactor to " + m_fDownscaleFactor);
		PowerGridApp.GetSettings().Put("downscaleFactor", m_fDownscaleFactor);
	}

	private void SetDownscaleFactor(float p_fValue, boolean p_bBlock)
	{
		SetDownscaleFactorValue(p_fValue);

		// The blocking path, used from CacheMaintenance and LowMemoryPanic, clears on the caller's
		// thread; ResetCache queues the clear instead.
		if (p_bBlock)
			m_xClearCacheRunnableExe.run();
		else
			m_xExe.submit(m_xClearCacheRunnableExe);
	}

	/**
	 * Queues CacheMaintenance(false) on the pool and re-posts itself every 5 s until
	 * SetActive(false) removes it.
	 */
	private final static Runnable m_xHeapMaintRunnable = new Runnable() {
		@Override
		public void run()
		{
			m_xExe.submit(m_xHeapMaintRunnableExe);
			ResourceMgr.Get().postDelayed(this, HEAP_CACHE_INT);
		}
	};

	private final static Runnable m_xDiskMaintRunnableExe = new Runnable() {
		@Override
		public void run()
		{
			ResourceMgr.Get().DiskCacheMaintenance();
		}
	};

	/**
	 * Same pattern for disk trimming, every minute from Init until Shut removes it.
	 */
	private final static Runnable m_xDiskMaintRunnable = new Runnable() {
		@Override
		public void run()
		{
			m_xExe.submit(m_xDiskMaintRunnableExe);
			ResourceMgr.Get().postDelayed(this, DISK_CACHE_INT);
		}
	};

	/**
	 * Acts only if the factor still equals the one captured when the failing task began, so
	 * several failures from one level raise it once. E.g. two decoders start at 1.0: the first
	 * raises it to 1.2, and the second sees 1.2 and does nothing.
	 */
	private synchronized void LowMemoryPanic(float p_fDownScaleFactor)
	{
		if (m_fDownscaleFactor == p_fDownScaleFactor)
		{
			Log.w(TAG, "LowMemoryPanic!");
			IncDownscaleFactor(true);
		}
	}

	/**
	 * The limit is in seconds: unused entries idle longer than it are removed, while those idle
	 * over 5 s lose only their bitmap. Busy or referenced entries stay, but their bytes still
	 * count toward the total.
	 */
	private void FreeUnusedHeapData(long p_iCacheDuration)
	{
		long iNow = System.currentTimeMillis();
		int iDataSize = 0;
		int iDel = 0;
		int iBDel = 0;

		// Bitmaps
		Object[] aiKeys = m_hCacheMem.keySet().toArray();
		for (int i = 0; i < aiKeys.length; i++)
		{
			long iCS = (Long) aiKeys[i];
			TCachedImg xR = m_hCacheMem.get(iCS);
			if (xR != null)
			{
				long iD = (iNow - xR.m_iLastAcc) / 1000;
				if (!xR.isUsed())
				{
					if (iD > p_iCacheDuration)
					{
						iDel++;
						xR.free();
						continue;
					} else if (iD > 5 && xR.hasBitmap()) // drop bitmap after 5 sec., keep source array
					{
						iBDel++;
						xR.clearBitmap();
					}
				}

				if (xR.m_aData != null)
				{
					iDataSize += xR.m_aData.length;
				}
			}
		}

		if (iDel != 0 || m_iDataSizeLast != iDataSize)
		{
			Log.v(TAG, "FreeUnusedHeapData:" + " data:" + iDataSize + " del:" + iDel + " bdel:"
					+ iBDel + " tdef:" + p_iCacheDuration);
			PowerGridApp.printMem("FreeUnusedHeapData:");
		}
		m_iDataSizeLast = iDataSize;
	}

	public void CacheMaintenance(boolean p_bForce)
	{
		long iDurT = -1; // default is free all

		final long CACHE_SIZE_TARGET = Runtime.getRuntime().maxMemory() / 4;
		final long CACHE_MIN_LIMIT_DISTANCE = Runtime.getRuntime().maxMemory() / 5;
		final double fActualFactor = Math.min(PowerGridApp.m_fViewScale, 1.0) / m_fDownscaleFactor;
		// E.g. a 64 MiB maxMemory gives a 12.8 MiB margin; view scale 2 with factor 1.0 keeps the
		// full margin below the heap limit, and factor 2.0 halves it to 6.4 MiB.
		final long iLowMemThreshold = PowerGridApp.GetHeapLimit() -
				(long) (CACHE_MIN_LIMIT_DISTANCE * fActualFactor);

		// Maps fullness to an idle limit of 2 to 600 s: empty gives 600, half the target gives 2 +
		// 299 = 301, and at the target it gives 2. Past the target the limit goes negative, which
		// frees every unused entry.
		long iDurD = 2 + (long) ((1 - (double) m_iDataSizeLast / CACHE_SIZE_TARGET) * 598);
		long iDurH = 2 + (long) ((1 - (double) PowerGridApp.GetUsedMem() / iLowMemThreshold) * 598);

		// Runs pending finalizers so that collected entries recycle their bitmaps, and keeps the
		// -1 limit, which frees every unused entry.
		if (p_bForce || PowerGridApp.GetUsedMem() > iLowMemThreshold)
		{
			System.runFinalization();
		} else
		{
			iDurT = Math.min(iDurD, iDurH);
		}
		FreeUnusedHeapData(iDurT);

		// check Low Memory conditions
		if (PowerGridApp.GetUsedMem() > iLowMemThreshold)
		{
			m_iLowMemoryCounter++;

			// The third consecutive run over the threshold, about 15 s at the heap interval,
			// raises the factor.
			if (m_iLowMemoryCounter > 2)
			{
				IncDownscaleFactor(true);
				m_iLowMemoryCounter = 0;
			}
		} else
		{
			m_iLowMemoryCounter = 0;
		}
	}

	/**
	 * Unlike FreeUnusedHeapData there is no age check; the compressed bytes stay, so the next
	 * request needs only a decode.
	 */
	public void FreeUnusedBitmaps()
	{
		int iDel = 0;
		Object[] aiKeys = m_hCacheMem.keySet().toArray();
		for (int i = 0; i < aiKeys.length; i++)
		{
			long iCS = (Long) aiKeys[i];
			TCachedImg xR = m_hCacheMem.get(iCS);
			if (xR != null && xR.hasBitmap() && !xR.isUsed())
			{
				iDel++;
				xR.clearBitmap();
			}
		}

		if (iDel != 0)
		{
			Log.v(TAG, "FreeUnusedBitmaps:" + " del:" + iDel);
			PowerGridApp.printMem("FreeUnusedBitmaps:");
		}
	}

	/**
	 * Each round deletes the least recently used file while the table holds 64 MiB or 4096 entries
	 * or more; at most 100 files go per run, and later runs take the rest.
	 */
	private void DiskCacheMaintenance()
	{
		// check disk cache size
		for (int i = 0; i < 100; i++)
		{
			long iSize = 0;
			int iCount = 0;
			Long[] aiKeys = m_hCacheDsk.keySet().toArray(new Long[m_hCacheDsk.size()]);
			for (int j = 0; j < aiKeys.length; j++)
			{
				TDiskCacheEnt xCE = m_hCacheDsk.get(aiKeys[j]);
				if (xCE != null)
				{
					iCount++;
					iSize += xCE.m_iSize;
				}
			}

			if (iSize < DISK_CACHE_SIZE && iCount < 4096)
				return; // fine

			// delete last
			DiskCacheDeleteLast();

			// These totals are from before this round's deletion.
			Log.v(TAG, "DiskCacheMaintenance: sz:" + iSize + " cnt:" + iCount);
		}
	}

	private void DiskCacheDeleteLast()
	{
		// Only access times earlier than now qualify; if the table is empty or nothing qualifies,
		// the id stays 0 and nothing is deleted.
		long iLastAcc = System.currentTimeMillis();
		long iLastEnt = 0;
		Long[] aiKeys = m_hCacheDsk.keySet().toArray(new Long[m_hCacheDsk.size()]);
		for (int j = 0; j < aiKeys.length; j++)
		{
			TDiskCacheEnt xCE = m_hCacheDsk.get(aiKeys[j]);
			if (xCE != null && xCE.m_iLastAcc < iLastAcc)
			{
				iLastAcc = xCE.m_iLastAcc;
				iLastEnt = xCE.m_iID;
			}
		}

		if (iLastEnt != 0)
		{
			m_hCacheDsk.remove(iLastEnt);
			File xF = new File(m_sCacheDir, GetRscCacheFileName(iLastEnt));
			if (xF.exists())
				xF.delete();
			Log.w(TAG, "InitCache: file deleted: " + iLastEnt);
			m_bFileCacheValid = false;
		}

	}

	/**
	 * Blocks on a pool thread with 3 s timeouts and returns null on any exception except
	 * OutOfMemoryError, which is rethrown so the loader can lower quality.
	 */
	private byte[] DownloadRsc(long p_iCS)
	{
		HttpURLConnection conn = null;
		try
		{
			// sc is the view scale over the factor, e.g. 2.0 / 1.25 = 1.6.
			URL imageUrl = new URL(m_sURL + p_iCS + "&sc="
					+ (PowerGridApp.m_fViewScale / m_fDownscaleFactor));
			conn = (HttpURLConnection) imageUrl.openConnection();
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			conn.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();
			byte[] aBuf = Util.StreamRead(is);
			if (is != null)
				is.close();
			return aBuf;
		} catch (OutOfMemoryError e)
		{
			throw e;
		} catch (Exception e)
		{
			Log.e(TAG, e.toString());
		} finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
		return null;
	}

	private String DiskCacheRsc(long p_iCS)
	{
		return DiskCacheRsc(p_iCS, null);
	}

	/**
	 * Returns the file name relative to m_sCacheDir, or null on failure, and fills p_xCS's bytes
	 * when p_xCS is given. A hit refreshes the access time; a miss downloads the resource, writes
	 * the file and records it.
	 */
	private String DiskCacheRsc(long p_iCS, TCachedImg p_xCS)
	{
		String s = null;
		TDiskCacheEnt xCE = m_hCacheDsk.get(p_iCS);
		// A listed file that is gone (deleted below as empty, or by the system) is downloaded again.
		if (xCE != null && new File(m_sCacheDir, GetRscCacheFileName(p_iCS)).exists())
		{
			// file is already cached
			xCE.m_iLastAcc = System.currentTimeMillis();
			m_bFileCacheValid = false;
			s = GetRscCacheFileName(p_iCS);

			if (p_xCS != null)
			{
				File xF = new File(m_sCacheDir, s);
				InputStream is = Util.StreamCreateBufferedFileI(xF);
				if (is != null) // file exists?
				{
					byte[] aBuf = Util.StreamRead(is);
					Util.StreamClose(is);
					if (aBuf != null && aBuf.length != 0)
					{
						p_xCS.m_aData = aBuf;
					} else
					{
						// The table entry stays, and the existence check above sends the next
						// request to the download branch.
						xF.delete();
						s = null;
					}
				}
			}
		} else
		{
			// The file is created before the download, so a failed download has to remove it.
			OutputStream os = Util.StreamCreateBufferedFileO(new File(m_sCacheDir,
					GetRscCacheFileName(p_iCS)));
			if (os != null)
			{
				byte[] aBuf = DownloadRsc(p_iCS);
				if (aBuf == null)
				{
					// download failed, drop the empty cache file
					Util.StreamClose(os);
					new File(m_sCacheDir, GetRscCacheFileName(p_iCS)).delete();
					return null;
				}

				// write cache buffer to disk
				Util.StreamCopy(new ByteArrayInputStream(aBuf), os);
				Util.StreamClose(os);

				m_bFileCacheValid = false;
				m_hCacheDsk.put(p_iCS, new TDiskCacheEnt(p_iCS, System.currentTimeMillis(), aBuf
						.length));

				if (p_xCS != null)
					p_xCS.m_aData = aBuf;

				s = GetRscCacheFileName(p_iCS);
			}
		}
		return s;
	}

	/**
	 * The direct path always reports success; a null download just leaves m_aData null, and the
	 * next getBitmap submits another loader.
	 */
	private boolean HeapCacheRsc(TCachedImg p_xCS, boolean p_bDiskCachable)
	{
		boolean bSucc = true;

		if (p_bDiskCachable)
		{
			String sCacheFilename = DiskCacheRsc(p_xCS.m_iID, p_xCS);
			bSucc = (sCacheFilename != null);
		} else
		{
			p_xCS.m_aData = DownloadRsc(p_xCS.m_iID);
		}

		return bSucc;
	}

	public static ResourceMgr Get()
	{
		if (ResourceMgr.ms_xInst == null)
			ResourceMgr.ms_xInst = new ResourceMgr();
		return ResourceMgr.ms_xInst;
	}

	/**
	 * A host ending in "/" is used unchanged as the prefix.
	 */
	public void SetHost(String p_sHost)
	{
		this.m_sURL = p_sHost;
		if (!this.m_sURL.endsWith("/"))
			this.m_sURL += "/GetRsc?cs=";
	}

	/**
	 * Returns null until the bitmap is decoded. Each non-null result takes a reference that must
	 * be returned with ReleaseImage, because the bitmap is recycled when the count reaches zero.
	 */
	public Bitmap GetImage(long p_iCS, boolean p_bCachable)
	{
		Bitmap xBmp = null;
		if (!IsActive() || p_iCS == 0)
			return xBmp;

		TCachedImg xCS = m_hCacheMem.get(p_iCS);
		if (xCS == null)
		{
			// The recursive call finds this entry and starts the load through getBitmap.
			xCS = new TCachedImg(p_iCS);
			m_hCacheMem.put(p_iCS, xCS);

			// call myself to continue work
			xBmp = GetImage(p_iCS, p_bCachable);
		} else
		{
			xBmp = xCS.getBitmap(p_bCachable);
		}
		return xBmp;
	}

	public void ReleaseImage(long p_iCS)
	{
		if (p_iCS == 0)
			return;

		TCachedImg xCS = m_hCacheMem.get(p_iCS);
		if (xCS != null)
		{
			// The bitmap is recycled as soon as the count reaches zero, so the caller must not
			// draw it afterwards.
			xCS.release();
		}
	}

	public void PlaySound(long p_iCS)
	{
		Log.v(TAG, "PlaySound: " + p_iCS);
		ResourceMgr.m_xExe.submit(new SndPlayer(p_iCS));
	}

	public double GetDownscaleFactor()
	{
		return m_fDownscaleFactor;
	}

	// Worker threads

	class SndPlayer implements Runnable
	{

		public long m_iID;

		SndPlayer(long id)
		{
			m_iID = id;
		}

		@Override
		public void run()
		{
			// Downloads into the disk cache if needed, then plays from the file path; the player
			// is released on completion or after a setup error.
			String sCF = ResourceMgr.this.m_sCacheDir + ResourceMgr.this.DiskCacheRsc(m_iID);
			Log.v(TAG, "SndPlayer.run: " + sCF);

			final MediaPlayer xMP = new MediaPlayer();

			xMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer p_xMP)
				{
					p_xMP.release();
				}
			});
			try
			{
				xMP.setDataSource(sCF);
				xMP.prepare();
			} catch (Exception e)
			{
				Log.e(TAG, "PlaySound", e);
				xMP.release();
				return;
			}
			xMP.start();
		}
	}

	// Simple mem cache entry
	private class TCachedImg
	{
		long m_iID;
		/**
		 * Kept after the bitmap is dropped, so a later request needs a decode but no download.
		 */
		byte[] m_aData;
		Bitmap m_xBmp;
		volatile int m_iRefCount;
		/**
		 * Set by the getBitmap that queues work and cleared when the worker finishes; it blocks
		 * further submissions meanwhile.
		 */
		volatile boolean m_bBusy;
		/**
		 * Milliseconds of the last acquire or successful decode; FreeUnusedHeapData ages entries
		 * by it.
		 */
		long m_iLastAcc;

		TCachedImg(long p_iId)
		{
			m_iID = p_iId;
			m_bBusy = false;
			m_iRefCount = 0;
			access();
		}

		/**
		 * CacheMaintenance's runFinalization pushes these through when it frees everything.
		 */
		@Override
		protected void finalize() throws Throwable
		{
			clearBitmap();

			super.finalize();
		}

		void access()
		{
			m_iLastAcc = System.currentTimeMillis();
		}

		/**
		 * Only the caller that wins isDecoding queues a loader (no bytes yet) or a decoder (bytes
		 * held); all callers without a ready bitmap get null.
		 */
		Bitmap getBitmap(boolean p_bDiskCachable)
		{
			Bitmap xBmp = null;

			if (m_xBmp != null)
			{
				aquire();
				xBmp = m_xBmp;
			} else if (!isDecoding())
			{
				if (m_aData == null)
				{
					m_xExe.submit(new ImgLoader(this, p_bDiskCachable));
				} else
				{
					m_xExe.submit(new ImgDecoder(this));
				}
			}
			return xBmp;
		}

		synchronized void aquire()
		{
			access();
			m_iRefCount++;
		}

		synchronized void release()
		{
			m_iRefCount--;

			if (m_iRefCount == 0)
			{
				// this is the last instance
				clearBitmap();
			}
		}

		void clearBitmap()
		{
			assert m_iRefCount == 0;
			if (m_xBmp != null)
			{
				m_xBmp.recycle();
				m_xBmp = null;
			}
		}

		/**
		 * Once the entry leaves the map, the next GetImage builds a fresh one, even if m_bBusy was
		 * left set.
		 */
		void free()
		{
			assert m_iRefCount == 0;

			ResourceMgr.Get().m_hCacheMem.remove(m_iID);
			m_aData = null;
			clearBitmap();
		}

		/**
		 * Test-and-set: it returns false and sets the flag only for the caller that claims the
		 * work, and true for everyone else until a worker clears it.
		 */
		synchronized boolean isDecoding()
		{
			if (m_bBusy)
			{
				return true;
			}
			m_bBusy = true;
			return false;
		}

		/**
		 * Maintenance passes skip entries that are referenced or have work pending.
		 */
		boolean isUsed()
		{
			return m_bBusy || m_iRefCount != 0;
		}

		boolean hasBitmap()
		{
			return m_xBmp != null;
		}

		class ImgDecoder implements Runnable
		{
			TCachedImg m_xRsc;

			ImgDecoder(TCachedImg p_xRsc)
			{
				m_xRsc = p_xRsc;
			}

			@Override
			public void run()
			{
				// Captured before the work starts, so LowMemoryPanic can tell whether another
				// failure has already raised the factor.
				float fDownScaleFactor = m_fDownscaleFactor;
				try
				{
					DecodeImage(m_xRsc);
					m_xRsc.m_bBusy = false;
				} catch (OutOfMemoryError e)
				{
					m_xRsc.free();
					Get().LowMemoryPanic(fDownScaleFactor);
				}
			}
		}

		private class ImgLoader implements Runnable
		{
			TCachedImg m_xRsc;
			boolean m_bDiskCachable;

			ImgLoader(TCachedImg p_xRsc, boolean p_bDiskCachable)
			{
				m_xRsc = p_xRsc;
				m_bDiskCachable = p_bDiskCachable;
			}

			@Override
			public void run()
			{
				float fDownScaleFactor = m_fDownscaleFactor;
				try
				{
					// Loading and decoding run on the same pool thread; a failed load removes the
					// entry, so a later request starts from scratch.
					if (!HeapCacheRsc(m_xRsc, m_bDiskCachable))
					{
						Log.e(TAG, "Failed to load rsc: " + m_xRsc.m_iID);
						m_xRsc.free();
					} else
					{
						DecodeImage(m_xRsc);
						m_xRsc.m_bBusy = false;
					}
				} catch (OutOfMemoryError e)
				{
					m_xRsc.free();
					Get().LowMemoryPanic(fDownScaleFactor);
				}
			}
		}
	}

	// Disk cache journal entry
	private class TDiskCacheEnt
	{
		/**
		 * Each entry is one journal line: id, last access in ms and size in bytes.
		 */
		public long m_iID;
		public long m_iLastAcc;
		public long m_iSize;

		public TDiskCacheEnt(long id, long la, long sz)
		{
			m_iID = id;
			m_iLastAcc = la;
			m_iSize = sz;
		}
	}
}
