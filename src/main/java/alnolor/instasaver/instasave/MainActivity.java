/*
 * Main screen; all of its behavior comes from BaseMainActivity.
 */
package alnolor.instasaver.instasave;

public class MainActivity extends BaseMainActivity {
}
