/*
 * Shows upload progress as a status line, a progress bar, a remaining-time value and the current
 * file name, above three fixed notice labels. The applet calls compressingFiles, then
 * uploadStarted, then uploadingFile, fileUploaded and bytesWritten as the upload runs, and ends
 * with uploadFinished or uploadError. Progress is measured in bytes when the total size is
 * positive, and otherwise by file count. A timer task rereads the shared estimatedTime every
 * second to refresh the countdown, and 999 serves throughout as the "no estimate yet" marker that
 * shows the starting label.
 */
package net.zalrelia.dndapplet;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class StatusView {

	protected Applet applet;
	protected Config cfg;
	JPanel statusPanel;
	JLabel statusLabel;
	JLabel currentFile;
	JLabel percentComplete;
	JLabel remainingTime;
	JPanel spacer;
	JProgressBar progressBar;
	Timer timer;
	TimerTask task;
	/**
	 * Stays -1 until uploadStarted sets the clock that getUploadTime measures from.
	 */
	long startTime = -1;
	/**
	 * This is the expected total duration in milliseconds counted from the start, not the time
	 * remaining; setEstimatedTime subtracts the elapsed time.
	 */
	long estimatedTime = -1;
	boolean sizeEstimated = true;
	long totalSize;
	long uploadedSize;
	int totalCount;
	int uploadedCount;
	boolean done;

	public StatusView(Applet applet) {
		this.applet = applet;
		this.cfg = applet.cfg;
		statusPanel = ComponentFactory.createPanel(cfg);
		statusPanel.setLayout(new GridBagLayout());
		spacer = new JPanel();
		// A 5-pixel-wide panel that fills column 1 between the captions and their values.
		Dimension d = new Dimension(5, 0);
		spacer.setMinimumSize(d);
		spacer.setPreferredSize(d);
		spacer.setMaximumSize(d);
  		GridBagConstraints c = new GridBagConstraints();
        	c.gridx = 0;
        	c.gridy = 0;
        	c.gridwidth = 3;
        	c.insets = new Insets(0, 10, 15, 10);
        	c.anchor = GridBagConstraints.CENTER;
		statusLabel = ComponentFactory.createLabel(cfg, "");
		statusPanel.add(statusLabel, c);
  		c.gridx = 0;
  		c.gridy = 1;
                c.gridwidth = 3;
                c.fill = GridBagConstraints.HORIZONTAL;
                c.insets = new Insets(0, 20, 7, 20);
		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		statusPanel.add(progressBar, c);
		// When the estimate caption is configured as "-", both captions are left out and the two
		// value labels are centred across all three columns.
		if (!cfg.getLabel(Config.LABEL_KEY_EST_TIME_REMAINING).equals("-")) {
			c.gridx = 0;
			c.gridy = 2;
			c.gridwidth = 1;
			c.fill = GridBagConstraints.NONE;
		   	c.anchor = GridBagConstraints.LINE_END;
        		c.insets = new Insets(0, 0, 1, 0);		
			statusPanel.add(ComponentFactory.createLabel(cfg, 
				cfg.getLabel(Config.LABEL_KEY_EST_TIME_REMAINING)), c);
		  	c.gridx = 1;
		  	statusPanel.add(spacer, c);
		  	c.gridx = 2;
		  	c.gridy = 2;
		  	c.anchor = GridBagConstraints.LINE_START;
        		c.insets = new Insets(0, 0, 1, 3);		
			remainingTime = ComponentFactory.createLabel(cfg, "");
			statusPanel.add(remainingTime, c);
			c.gridx = 0;
			c.gridy = 3;
		   	c.anchor = GridBagConstraints.LINE_END;
        		c.insets = new Insets(0, 0, 1, 0);		
			statusPanel.add(ComponentFactory.createLabel(cfg, 
				cfg.getLabel(Config.LABEL_KEY_FILE_IN_PROGRESS)), c);
		  	c.gridx = 1;
		  	statusPanel.add(spacer, c);
		  	c.gridx = 2;
		  	c.gridy = 3;
		  	c.anchor = GridBagConstraints.LINE_START;
        		c.insets = new Insets(0, 0, 1, 3);		
			currentFile = ComponentFactory.createLabel(cfg, "");
			statusPanel.add(currentFile, c);
		}
		else {
			c.gridx = 0;
			c.gridy = 2;
			c.gridwidth = 3;
			c.fill = GridBagConstraints.NONE;
		   	c.anchor = GridBagConstraints.CENTER;
        		c.insets = new Insets(0, 10, 1, 10);		
			remainingTime = ComponentFactory.createLabel(cfg, "");
			statusPanel.add(remainingTime, c);
			c.gridx = 0;
			c.gridy = 3;
			c.gridwidth = 3;
			c.fill = GridBagConstraints.NONE;
		   	c.anchor = GridBagConstraints.CENTER;
        		c.insets = new Insets(0, 10, 1, 10);		
			currentFile = ComponentFactory.createLabel(cfg, "");
			statusPanel.add(currentFile, c);
		}
		c.gridx = 0;
		c.gridy = 4;
                c.gridwidth = 3;
                c.insets = new Insets(10, 10, 10, 10);
		c.anchor = GridBagConstraints.CENTER;
		statusPanel.add(ComponentFactory.createLabel(cfg,
			cfg.getLabel(Config.LABEL_KEY_THE_FILE_UPLOAD_IS_IN_PROGRESS)), c);
		c.gridx = 0;
		c.gridy = 5;
                c.gridwidth = 3;
                c.insets = new Insets(0, 10, 0, 10);
		statusPanel.add(ComponentFactory.createLabel(cfg,
			cfg.getLabel(Config.LABEL_KEY_DONT_CLOSE_BROWSER)), c);
		c.gridx = 0;
		c.gridy = 6;
                c.gridwidth = 3;
                c.insets = new Insets(0, 10, 2, 10);
		statusPanel.add(ComponentFactory.createLabel(cfg,
			cfg.getLabel(Config.LABEL_KEY_OR_INTERRUPT)), c);
		// The timer is created only here and is cancelled when the upload ends, so a single
		// StatusView serves one upload.
		timer = new Timer();
	}

	public JComponent getView() {
		return statusPanel;
	}

	public void compressingFiles() {
		statusLabel.setText(cfg.getLabel(Config.LABEL_KEY_COMPRESSING_FILES));
		progressBar.setIndeterminate(true);
	}


	public void uploadStarted(int count, long size) {
		statusLabel.setText(cfg.getLabel(Config.LABEL_KEY_THE_FILE_UPLOAD_IS_IN_PROGRESS));
		startTime = System.currentTimeMillis();
		task = new TimeTask();
		// The first run is immediate and later runs follow every 1000 ms on the timer's own
		// thread.
		timer.schedule(task, 0, 1000);
		totalCount = count;
		totalSize = size;
		progressBar.setIndeterminate(false);
		progressBar.setMinimum(0);
		progressBar.setMaximum(100);
		applet.println("totalSize = " + size);
		// A positive total size selects byte-based progress in bytesWritten, and zero or a
		// negative value selects count-based progress in fileUploaded.
		if (size > 0) {
			sizeEstimated = true;
			applet.println("using size estimation");
		}
		else {
			sizeEstimated = false;
			applet.println("using file count estimation");
		}
		setPercentComplete(0);
		estimatedTime = 999;
		setEstimatedTime(estimatedTime);
	}
	
	public void uploadingFile(String name) {
		setCurrentFile(name);
	}
	
	public void fileUploaded(String name) {
		uploadedCount++;
		if (!sizeEstimated) {
			long totalTime = getUploadTime();
			// With 4 files and 2 done after 10000 ms, each file takes 5000 ms, so the total
			// estimate is 20000 ms, the remaining time is 10000 ms and the bar shows 2*100/4 = 50.
			long timePerFile = uploadedCount > 0 ? totalTime / uploadedCount : 1;
			estimatedTime = timePerFile > 0 ? totalCount * timePerFile : totalCount;
			setEstimatedTime(estimatedTime);
			setPercentComplete(uploadedCount * 100 / totalCount);
		}
	}

	/**
	 * Accumulates bytes across calls, but updates the display only in byte mode; once the count
	 * reaches the total size, the upload is marked finished.
	 */
	public void bytesWritten(int nbytes) {
		uploadedSize += nbytes;
		if (sizeEstimated) {
			long totalTime = getUploadTime();
			if (totalSize - uploadedSize <= 0) {
				uploadFinished();
			}
			else {
				// For the first 5 seconds the bar stays at 0 and no estimate is shown, even while
				// bytes are flowing.
				if (totalTime < 5000) {
					setPercentComplete(0);
					estimatedTime = 999;
				}
				else {
					// With 250000 of 1000000 bytes sent after 20000 ms, pc is 25, the total
					// estimate is 80000 ms and the 60000 ms remaining shows as "1 minute".
					int pc = (int) (uploadedSize * 100 / totalSize);
					setPercentComplete(pc);
					if (pc < 2) { // too little progress for a usable estimate
						estimatedTime = 999;
					}
					else {
						estimatedTime = totalTime  * 100 / pc;
					}
				}		
				setEstimatedTime(estimatedTime);
			}
		}
	}
	
	/**
	 * Passing 0 makes the remaining time negative, so it is clamped and shows the finishing label,
	 * or the starting label if less than 5 seconds have passed.
	 */
	public void uploadFinished() {
		done = true;
		setEstimatedTime(0);
		setPercentComplete(100);
		cancelTimer();
	}
	
	public void uploadError() {
		done = true;
		cancelTimer();
	}

	/**
	 * Names longer than 22 characters are cut to their first 18 plus "...", giving 21 characters;
	 * names of 19 to 22 characters are shown in full.
	 */
	private void setCurrentFile(String name) {
		if (name.length() > 22) {
			currentFile.setText(name.substring(0, 18) + "...");
		}
		else {
			currentFile.setText(name);
		}
	}
	
	private void setPercentComplete(int percentage) {
		progressBar.setValue(percentage);
	}


	/**
	 * Turns the total estimate into the remaining time by subtracting the elapsed time, and clamps
	 * results of zero or less to 0.
	 */
	private void setEstimatedTime(long t) {
		if (t == 999) {
			remainingTime.setText(formatTimeAmount(999));
		}
		else {
			long est = t - getUploadTime();
			if (est <= 0) {
				remainingTime.setText(formatTimeAmount(0));
			}
			else {
				remainingTime.setText(formatTimeAmount(est));
			}
		}
	}
	
	/**
	 * Shows only the largest non-zero unit, truncated, so 5400000 ms reads as "1" plus the hour
	 * label and 90000 ms as "1" plus the minute label; 0 seconds takes the plural label.
	 */
	private String formatTimeAmount(long ms) {
		String estimateText = "?";
		if (getUploadTime() < 5000 || ms == 999) {
			estimateText = cfg.getLabel(Config.LABEL_KEY_STARTING);
		}
		else {
			if (ms <= 0) {
				estimateText = cfg.getLabel(Config.LABEL_KEY_FINISHING);
			}
			else {
				long hours = ms/(60 * 60 * 1000);
				long d = ms % (60 * 60 * 1000);
				long mins = d / (60 * 1000);
				long s = d % (60 *1000);
				long secs =  s / 1000;
				if (hours > 0) {
					if (hours == 1) {
						estimateText = hours + " " + cfg.getLabel(Config.LABEL_KEY_HOUR);
					}
					else {
						estimateText = hours + " " + cfg.getLabel(Config.LABEL_KEY_HOURS);
					}
				}
				else {
					if (mins > 0) {
						if (mins == 1) {
							estimateText = mins + " " + cfg.getLabel(Config.LABEL_KEY_MINUTE);
						}
						else {
							estimateText = mins + " " + cfg.getLabel(Config.LABEL_KEY_MINUTES);
						}
					}
					else {
						if (secs == 1) {
							estimateText = secs + " " + cfg.getLabel(Config.LABEL_KEY_SECOND);
						}
						else {
							estimateText = secs + " " + cfg.getLabel(Config.LABEL_KEY_SECONDS);
						}
					}
							
				}		
			}
		}	
		return estimateText;
	}

	private long getUploadTime() {
		return (System.currentTimeMillis() - startTime);
	}
	
	// Exceptions while cancelling the timer are ignored
	private void cancelTimer() {
		try {
             		timer.cancel();
             	}
             	catch (Exception ex) {}
	}           
	
	/**
	 * Redraws the remaining time from the last estimate each second, so the countdown moves even
	 * when no progress callback arrives.
	 */
	class TimeTask extends TimerTask {
  		public void run() {
  			setEstimatedTime(estimatedTime);
		}
	}
	
}
