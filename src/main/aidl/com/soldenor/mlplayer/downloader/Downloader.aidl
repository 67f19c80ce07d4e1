package com.soldenor.mlplayer.downloader;

parcelable Downloader;
