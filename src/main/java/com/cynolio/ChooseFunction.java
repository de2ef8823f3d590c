package com.cynolio;

public class ChooseFunction extends BaseActivity {
}
