/*
 * Shows a chosen set of an issue's articles in a scrolling article view, and can switch to a paged
 * view of a PDF downloaded from a URL, with one scrubber bar driving whichever view is active.
 * onCreate resolves the issue from the intent's guid and wires the listeners. onStart then
 * requests the issue through im.ePubFormat with the render WebView, and when that finishes it
 * fills the article list and enters article mode. openPdfFromUrl asks for the file size, downloads
 * the file into memory, builds the document on the render queue and switches to PDF mode. Separate
 * history stacks for articles and PDF pages feed the back button, and a Handler hides the toolbar,
 * card and scrubber a few seconds after they are shown.
 */
package pl.melterel.template;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.facebook.appevents.AppEventsLogger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Stack;

public class ArtViewActivity extends AppCompatActivity {

	/**
	 * Last size reported by layMain; resize uses it as the PDF page area and does nothing while
	 * either value is zero.
	 */
	private int width, height;
	/**
	 * indexInArtList is a position within the indexes list given to the scroll and scrubber views;
	 * indexInPdf is a zero-based PDF page number.
	 */
	private int indexInArtList, indexInPdf;
	private Toolbar toolbar;
	private ActionBar actionBar;
	private CardView card;
	private ArtScrollView scrollView;
	private PageSlideView slideView;
	private ScrubberView scrubberView;
	private PdfProgressView progressView;
	private CustomRelativeLayout layMain;
	/**
	 * fullIssue comes from the "artCurrent" extra and routes exit and index saving through
	 * im.ePubFormat; skipClear stops onDestroy from clearing views when restart ended the activity
	 * before they were bound.
	 */
	private boolean fullIssue, barsVisible, pdfMode, skipClear;
	private IssueManager im;
	/**
	 * indexes comes from the intent extra "indexes"; pdfIndexes holds the page numbers 0 to
	 * pageCount-1 of the loaded PDF.
	 */
	private volatile ArrayList<Integer> indexes, pdfIndexes;
	private ArrayList<ArtData> artList;
	/**
	 * Back-navigation stacks; the listeners push only when the new index differs from the top, so
	 * repeated reports of one position add no entry.
	 */
	private Stack<Integer> history, pdfHistory;
	private BarsHandler barsHandler;
	private volatile PdfDocument doc;
	private WebView wvRender;
	private ScrubberView.ScrubberListener pdfScrubberListener, epubScrubberListener;
	private FileLoadTask pdfLoadTask;
	/**
	 * True from the start of openPdfFromUrl until the document is shown, the error dialog is
	 * dismissed or loading is cancelled; while it is true, back cancels the download.
	 */
	private boolean pdfLoading;
	
	/**
	 * Milliseconds before BarsHandler hides the bars.
	 */
	private static final int barsDelay = 3000;
	private static final String TAG = "ArtViewActivity", KEY_ART_INDEX = "artIndex";
	/**
	 * Milliseconds an article click waits before toggling the bars.
	 */
	private static final long toggleBarDelay = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.art_view);
		pdfIndexes = new ArrayList<Integer>();
		artList = new ArrayList<ArtData>();
		history = new Stack<Integer>();
		pdfHistory = new Stack<Integer>();
		barsHandler = new BarsHandler(this);
		pdfMode = false;
		//перезапуск, если данные потеряны или процесс был убит
		if (!CustomApplication.isDataLoaded() && !ProdManager.getInstance().isFullLoading()) {
			// restart sets skipClear, so the later onDestroy does not touch views that were never
			// bound.
			restart();
		} else {
			Utils.setFullScreen(this);
			// An absent guid or an unknown issue gives null and leads to the same restart.
			im = ProdManager.getInstance().findIssueByGuid(getIntent().getStringExtra("issueGuid"));
			if (im == null) {
				restart();
			} else {
				indexes = getIntent().getIntegerArrayListExtra("indexes");
				// A saved index takes precedence over "artShowIndex", so a recreated activity
				// returns to the last article reported by the scroll view.
				if (savedInstanceState != null) {
					indexInArtList = savedInstanceState.getInt(KEY_ART_INDEX);
				} else {
					indexInArtList = getIntent().getIntExtra("artShowIndex", 0);
				}
				// The starting article is the bottom of the stack; back pops only while more than
				// one entry remains, so this one stays.
				history.push(indexInArtList);
				fullIssue = getIntent().getBooleanExtra("artCurrent", false);

				scrollView = (ArtScrollView) findViewById(R.id.scrArt);
				slideView = (PageSlideView) findViewById(R.id.slideArt);
				scrubberView = (ScrubberView) findViewById(R.id.scrubArt);
				// Stays disabled until the issue request in onStart finishes and the scrubber has
				// data.
				scrubberView.setEnabled(false);
				progressView = (PdfProgressView) findViewById(R.id.pdfProgressArt);
	
				toolbar = (Toolbar) findViewById(R.id.toolbarArt);
				setSupportActionBar(toolbar);
				actionBar = getSupportActionBar();
				toolbar.setNavigationIcon(R.drawable.arrow_back);
				toolbar.setNavigationOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ArtViewActivity.this.onBackPressed();
					}
				});
	
				card = (CardView) findViewById(R.id.cardArt);
	
				// Bars start hidden, and showBars also sets barsVisible to match.
				showBars(false);
	
				wvRender = (WebView) findViewById(R.id.wvArtRender);
	
				slideView.setPageSlideListener(new PageSlideView.PageSlideListener() {
					@Override
					public void onPageChanged(int index) {
						indexInPdf = index;
						scrubberView.setIndex(index);
						if (pdfHistory.peek() != index) {
							pdfHistory.push(index);
						}
					}
					@Override
					public void onPageClick() {
						toggleBars();
					}
				});
	
				scrollView.setArticleScrollListener(new ArtScrollView.ArticleScrollListener() {
					@Override
					public void onArticleChanged(final int index) {
						indexInArtList = index;
						scrubberView.setIndex(index);
						// The index is saved before it enters history; without a full issue the
						// listener runs at once.
						setLastIndexAsync(new TaskListener() {
							@Override
							public void onFinished() {
								if (history.peek() != index) {
									history.push(index);
								}
							}
						});
					}
					@Override
					public void onArticleClick() {
						//делаем задержку боара, чтоб отслеживать нажатия и не накладывать таймер при одинарном клике
						scrubberView.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (!scrollView.isGalleryOpen() && !scrollView.getWasJump()) {
									toggleBars();
								}
								// The jump flag is cleared after every check, so one jump
								// suppresses only one toggle.
								scrollView.clearWasJump();
							}
						}, toggleBarDelay);
					}
					@Override
					public void onGalleryClosed() {
						// Phones go back to portrait when the gallery closes; opening it allows
						// any sensor orientation.
						if (!Utils.isTablet) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		        		}
					}
					@Override
					public void onGalleryOpened() {
						scrubberView.showBar(false);
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}
					@Override
					public void onIssueCorrupted() {
						// For a full issue the content is cleared before finishing; otherwise a
						// corrupted issue changes nothing here.
						if (fullIssue) {
							im.ePubFormat.clearAsync(new TaskListener() {
								@Override
								public void onFinished() {
									finish();
								}
							});
						}
					}
				});
	
				// One scrubber listener per mode; setPdfMode installs the matching one, so the
				// same scrubber drives either slideView or scrollView.
				pdfScrubberListener = new ScrubberView.ScrubberListener() {
					@Override
					public void onSetTimer() {
						setBarsTimer();
					}
					@Override
					public void onMovePrev() {
						slideView.movePrev();
					}
					@Override
					public void onMoveNext() {
						slideView.moveNext();
					}
					@Override
					public void onMoveTo(int index) {
						slideView.show(index);
					}
				};
				epubScrubberListener = new ScrubberView.ScrubberListener() {
					@Override
					public void onSetTimer() {
						setBarsTimer();
					}
					@Override
					public void onMovePrev() {
						scrollView.movePrev();
					}
					@Override
					public void onMoveNext() {
						scrollView.moveNext();
					}
					@Override
					public void onMoveTo(int index) {
						scrollView.gotoItem(index);
					}
				};
	
				layMain = (CustomRelativeLayout) findViewById(R.id.layArtMain);
				layMain.setOnSizeChangedListener(new OnSizeChangedListener() {
					@Override
					public void sizeChanged(Object sender, final int w, final int h) {
						// Only a real size change counts, and resize then runs 50 ms later from
						// the slide view's queue rather than inside the size callback.
						if (w != width || h != height) {
							width = w;
							height = h;
							slideView.postDelayed(new Runnable() {
								@Override
								public void run() {
									resize();
								}
							}, 50);
						}
					}
				});
	
				if (!Utils.isTablet) {
					actionBar.setTitle(im.dateStr);
				}
	
				if (!Utils.isTablet) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	        	}
			}
		}
	}

	private void restart() {
		skipClear = true;
		finish();
		CustomApplication.restart();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the article index is saved; PDF state is not.
		outState.putInt(KEY_ART_INDEX, indexInArtList);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			Utils.setFullScreen(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this);
	}

	private void toggleBars() {
		showBars(!barsVisible);
	}

	private void showBars(boolean val) {
		scrubberView.showBar(val);
		// Showing re-arms the hide timer and reapplies full screen; hiding leaves any pending
		// timer message, which just hides again.
		if (val) {
			setBarsTimer();
			card.setVisibility(View.VISIBLE);
			actionBar.show();
			Utils.setFullScreen(this);
		} else {
			actionBar.hide();
			card.setVisibility(View.GONE);
		}
		barsVisible = val;
	}

	public void setBarsTimer() {
		// Removing first restarts the countdown, so calls at 0 s and 2 s hide the bars at 5 s, not
		// 3 s.
		barsHandler.removeMessages(1);
		barsHandler.sendEmptyMessageDelayed(1, barsDelay);
	}

	private static class BarsHandler extends Handler {
		private ArtViewActivity activity;
		public BarsHandler(ArtViewActivity activity) {
			this.activity = activity;
		}
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// While the user drags the scrubber the hide is skipped; the scrubber's onSetTimer
				// re-arms it.
				if (!activity.scrubberView.isSeeking()) {
					activity.showBars(false);
				}
			}
		}
	}

	private void setPdfMode(boolean flag) {
		if (flag) {
			scrubberView.setData(null, pdfIndexes);
			scrubberView.setScrubberListener(pdfScrubberListener);
			scrubberView.setIndex(indexInPdf);
			scrollView.setVisibility(View.GONE);
			slideView.setVisibility(View.VISIBLE);
			// Each mode clears the other view: entering PDF mode clears the articles, and leaving
			// it closes the document in clearSlideView.
			clearScrollView();
			pdfMode = true;
		} else {
			scrubberView.setData(im.ePubFormat.getThumbs(), indexes);
			scrubberView.setScrubberListener(epubScrubberListener);
			scrubberView.setIndex(indexInArtList);
			// The article view is rebound from indexes because entering PDF mode cleared it.
			scrollView.setData(this, indexes);
			scrollView.show(indexInArtList);
			scrollView.setVisibility(View.VISIBLE);
			slideView.setVisibility(View.GONE);
			clearSlideView();
			pdfMode = false;
		}
		// Makes the menu rebuild, so onCreateOptionsMenu shows or hides the font and search items
		// for the new mode.
		invalidateOptionsMenu();
	}

	private void resize() {
		if (pdfMode && width > 0 && height > 0) {
			slideView.setData(pdfIndexes, doc, width, height);
			slideView.show(indexInPdf);
		}
	}

	public void openPdfFromUrl(String url) {
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Lowercasing makes the https check case-insensitive for the download and size tasks.
		boolean ssl = url.toLowerCase().startsWith("https:");
		pdfLoadTask = new FileLoadTask("GET", url, stream, null, ssl);
		// Set before any network task starts, so back can cancel from the first moment.
		pdfLoading = true;
		progressView.setVisibility(View.VISIBLE);
		progressView.setTaskListener(new TaskListener() {
			@Override
			public void onCanceled() {
				cancelPdfLoading();
			}
		});
		// The size request is queued first, and the download is queued only in its callback after
		// setMaxProgress, so progress always has a total.
		FileSizeTask task = new FileSizeTask(url, ssl);
		task.setTaskListener(new TypedTaskListener<Integer>() {
			@Override
			public void onFinished(Integer result) {
				pdfLoadTask.setMaxProgress(result);

				pdfLoadTask.setFileLoadTaskListener(new TaskListener() {
					
					@Override
					public void onFinished() {
						AsyncTaskQueue.getPdfRenderInstance().renew();
						QueueAsyncTask task = new QueueAsyncTask() {
							@Override
							protected Void doInBackground(Void... arg0) {
								// Parsing runs off the main thread; the view fields change only in
								// onPostExecute.
								doc = new PdfDocument(stream.toByteArray());
								return null;
							}
							
							@Override
							protected void onPostExecute(Void result) {
								// Pages are renumbered from zero, so three pages give [0, 1, 2],
								// and page history restarts at page 0.
								pdfIndexes.clear();
								for (int i = 0; i < doc.getPageCount(); i++) {
									pdfIndexes.add(i);
								}
								indexInPdf = 0;
								pdfHistory.clear();
								pdfHistory.push(indexInPdf);
								setPdfMode(true);
								// If no size has been reported yet, resize does nothing here, and
								// the size listener calls it later.
								resize();
								pdfLoading = false;
								progressView.setVisibility(View.GONE);
								super.onPostExecute(result);
							}
						};
						AsyncTaskQueue.getPdfRenderInstance().addTask(task, false);
					}
					
					@Override
					public void onError(int code, String message) {
						CustomAlert.showError(ArtViewActivity.this, getString(R.string.error_download_pdf))
					    .setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// The loading flag and progress stay up until the error dialog is
								// dismissed.
								pdfLoading = false;
								progressView.setVisibility(View.GONE);
							}
					    });						
					}
					
					@Override
					public void onProgress(int loaded, int total) {
						// Percent of the download; total comes from the earlier size request, so
						// 512 of 2048 bytes gives 25. Long math, so large files do not overflow, and
						// a zero total would throw.
						progressView.setProgress((int) (loaded * 100L / total));
					}
				});
				AsyncTaskQueue.getLoadInstance().addTask(pdfLoadTask, false);
			}
		});
		AsyncTaskQueue.getLoadInstance().addTask(task, false);
	}
	
	private void cancelPdfLoading() {
		pdfLoading = false;
		pdfLoadTask.cancel();
		progressView.setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(Utils.isTablet ? R.menu.art_menu_tablet : R.menu.art_menu_phone, menu);
		// A menu variant may lack some of these items, and the null check skips them.
		int[] ids = { R.id.menuArtSearch, R.id.menuArtFontDec, R.id.menuArtFontDefault, R.id.menuArtFontInc, R.id.menuArtFont };
		for (int id : ids) {
		    MenuItem item = menu.findItem(id);
		    if (item != null) {
		    	item.setVisible(!pdfMode);
		    }
		}
		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (menu != null) {
			MenuItem itemDec = menu.findItem(R.id.menuArtFontDec);
			// Text size runs from 0 to 4: decrease is disabled at 0 and increase at 4.
			itemDec.setEnabled(AppPref.getInstance().getTextSize() > 0);
			MenuItem itemInc = menu.findItem(R.id.menuArtFontInc);
			itemInc.setEnabled(AppPref.getInstance().getTextSize() < 4);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Full screen is reapplied 100 ms after any menu choice.
		scrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				Utils.setFullScreen(ArtViewActivity.this);
			}
		}, 100);

		switch (item.getItemId()) {
		case R.id.menuArtFontDec:
			scrollView.fontDec();
			return true;
		case R.id.menuArtFontDefault:
			scrollView.fontDefault();
			return true;
		case R.id.menuArtFontInc:
			scrollView.fontInc();
			return true;
		case R.id.menuArtHome:
			// In PDF mode, Home returns to the articles instead of leaving.
			if (pdfMode) {
				setPdfMode(false);
			} else {
				if (fullIssue) {
					im.ePubFormat.clearAsync(new TaskListener() {
						@Override
						public void onFinished() {
							finish();
						}
					});
				} else {
					finish();
				}
			}
			return true;
		case R.id.menuArtSearch:
			Intent searchIntent = new Intent();
			searchIntent.setClass(this, SearchViewActivity.class);
			searchIntent.putExtra("issueGuid", im.guid);
			searchIntent.putIntegerArrayListExtra("indexes", indexes);
			searchIntent.putExtra("format", "EPUB");
			startActivity(searchIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onStart() {
		Stat.getInstance().activityStarted();
		im.ePubFormat.getIssueAsync(wvRender, new TaskListener() {
			@Override
			public void onFinished() {
				// Looks up each entry of indexes in the issue's full article list.
				for (Integer i : indexes) {
					artList.add(im.ePubFormat.getArtList().get(i));
				}
				// A PDF that is open stays open when the activity comes back.
				if (!pdfMode) {
					setPdfMode(false);
					scrollView.show(indexInArtList);
				}
				scrubberView.setEnabled(true);
			}
		});
		super.onStart();
	}

	@Override
	protected void onStop() {
		Stat.getInstance().activityStopped();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		AsyncTaskQueue.getPdfRenderInstance().renew();
		super.onRestart();
	}

	@Override
	public void onBackPressed() {
		// Back handles the first matching case: gallery, download, PDF history, article history,
		// leaving PDF mode, then leaving the activity.
		if (scrollView.isGalleryOpen()) {
			scrollView.closeGallery();
		} else if (pdfLoading) {
			cancelPdfLoading();
		} else if (pdfMode && pdfHistory.size() > 1) {
			// With pdfHistory [0, 4, 7], back pops 7 and shows page 4; at [0] it falls through and
			// leaves PDF mode.
			pdfHistory.pop();
			slideView.show(pdfHistory.peek());
		} else if (!pdfMode && history.size() > 1) {
			history.pop();
			scrollView.gotoItem(history.peek());
		} else if (pdfMode) {
			setPdfMode(false);
		} else if (fullIssue) {
			// The full issue is cleared before the activity leaves.
			im.ePubFormat.clearAsync(new TaskListener() {
				@Override
				public void onFinished() {
					ArtViewActivity.super.onBackPressed();
				}
			});
		} else {
			super.onBackPressed();
		}
	}

	private void setLastIndexAsync(TaskListener listener) {
		if (fullIssue) {
			// lastIndex is stored only for a full issue, and the listener runs after the save.
			im.ePubFormat.lastIndex = indexInArtList;
			im.ePubFormat.saveAsync(listener);
		} else if (listener != null){
			listener.onFinished();
		}
	}

	private void clearSlideView() {
		if (doc != null) {
			// The document is closed only after the slide view reports it is destroyed, so it is
			// not closed while the view still holds its pages.
			slideView.destroy(new OnDestroyListener() {
				@Override
				public void destroyed() {
					doc.close();
					doc = null;
				}
			});
		}
	}

	private void clearScrollView() {
		scrollView.clear();
	}
	
	@Override
	protected void onDestroy() {
		// A pending hide of the bars must not reach the views after they are gone.
		barsHandler.removeMessages(1);
		// Skipped when restart ended the activity, because the views may never have been bound.
		if (!skipClear) {
			clearScrollView();
			clearSlideView();
		}
		super.onDestroy();
	}

	/**
	 * Returns the issue resolved in onCreate; it is null when onCreate restarted the application.
	 */
	public IssueManager getIm() {
		return im;
	}

}
