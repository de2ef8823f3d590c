package com.cynolio;

public class WidgetButtonNotSetActivity extends BaseActivity {
}
