package com.apptimize;

public enum SubmitMode {
    PENDING
}
