package com.veltedor.ringtonayam;

public class AudioService extends android.app.Service { public enum PlayerState { Stopped, Preparing, Playing, Paused } public android.os.IBinder onBind(android.content.Intent i) { return null; } }
