package com.cynolio.record;

import com.cynolio.BaseActivity;

public class AddRemoteToLearn extends BaseActivity {
}
