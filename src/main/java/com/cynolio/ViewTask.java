package com.cynolio;

public class ViewTask extends BaseActivity {
}
