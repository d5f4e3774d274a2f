package android.media;

parcelable AudioFocusInfo;
