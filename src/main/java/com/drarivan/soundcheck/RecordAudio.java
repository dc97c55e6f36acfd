package com.drarivan.soundcheck;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;

import ca.uol.aig.fftpack.RealDoubleFFT;

// Создает поток записи звука
public class RecordAudio extends AsyncTask<Void, double[], Integer> {
	private RealDoubleFFT transformer;
	int frequency = 8000;
	int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
	int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	AudioRecord audioRecord;
	int blockSize = 256;
	double maxLevels[];  // наибольшие значения по каждой частоте
	boolean maxReached = false; // установлено значение наибольшей звуковой дорожки хотя бы по одной частоте
	RecordAudioListener mCallback; // сообщеник об обновлении спектра
	int secondsToRun = 0; // сколько секунд должно идти снятие эталона
	long startTime = 0; // время начала снтятия эталона
	double currSample[]; // текущий сэмпл
	int iterNum = 0; // номер итерации
	int pctProgress = 0; // сколько осталось
	
	public RecordAudio(Context c) {
		// notifier
		int bufferSize = AudioRecord.getMinBufferSize(frequency,
				channelConfiguration, audioEncoding);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, // установить
																		// источник
																		// звука
				frequency, channelConfiguration, audioEncoding, bufferSize);

		// The context must implement RecordAudioListener, or this cast throws ClassCastException.
		mCallback = (RecordAudioListener) c;
		transformer = new RealDoubleFFT(blockSize);
	}

	//некие поправки к базовому конструктору
	public RecordAudio(Context c, int span) {
		this(c);
		secondsToRun = span;
		// The timer is counted from construction, not from the moment execute() is called.
		startTime = System.currentTimeMillis();
	}
	
	@Override
	protected Integer doInBackground(Void... params) {

		short[] buffer = new short[blockSize]; // блок записанных сэмплов
		double[] toTransform = new double[blockSize]; // база для преобразования
		try {
			audioRecord.startRecording();
		} catch (IllegalStateException e) {
		}
		
		// A recorder that did not start, e.g. with the microphone busy, reads nothing: no block is
		// measured then.
		while (!this.isCancelled()
				&& audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) { 
			if (secondsToRun != 0) { // если включен таймер, проверить, не кончилось ли время
				// Whole seconds are compared through integer division, so with 5 the loop ends
				// once at least 5000 ms have passed.
				if (((System.currentTimeMillis()-startTime)/1000 >= secondsToRun)) break; 
			}
			
			// Реально начать запись, переведя в double значения, пригодные для
			// преобразования
			int bufferReadResult = audioRecord.read(buffer, 0, blockSize);
			iterNum++;
			for (int i = 0; i < blockSize && i < bufferReadResult; i++) {
				// Dividing by 32768 maps shorts into [-1, 1). After a short read, the tail of the
				// array keeps values from the previous block.
				toTransform[i] = buffer[i] / 32768.0;
			}
			// преобразование...
			
			transformer.ft(toTransform);
			// Remaining percent, e.g. 2 s into a 5 s run gives 100 - 40 = 60. With secondsToRun 0
			// this divides by zero in floating point; the value is only shown in etalon mode.
			pctProgress = 100-(int)((System.currentTimeMillis()-startTime)/(secondsToRun*1000.0)*100);
			
			// выслать обновления спектра; a copy, as the next block is read into toTransform meanwhile
			publishProgress(toTransform.clone());
		}
		try {
			audioRecord.stop();
		} catch (IllegalStateException e) {
			return null;
		} finally {
			audioRecord.release();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Integer params) {
		
		mCallback.onFinish(Integer.toString(iterNum) + " раз", maxLevels);

	}

	@Override
	protected void onProgressUpdate(double[]... toTransform) {
		maxReached = false;
		if (maxLevels == null) {
			// The first spectrum is cloned so that maxLevels does not share the array handed to
			// onSample.
			maxLevels = toTransform[0].clone();
		}
		for (int i = 0; i < toTransform[0].length; i++) { // выравнивание
															// значений
			if (maxLevels[i] < toTransform[0][i]) {
				maxReached = true;
				maxLevels[i] = toTransform[0][i]; // максимум на данном
													// временном промежутке

			}
		}
		if (maxReached) {
			mCallback.onMaxLevel(maxLevels); 
		}
		mCallback.onSample(pctProgress, toTransform[0]); // Текущий сэмпл
	
	}
}
