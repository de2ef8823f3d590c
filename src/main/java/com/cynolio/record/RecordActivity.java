package com.cynolio.record;

import com.cynolio.BaseActivity;

public class RecordActivity extends BaseActivity {
}
