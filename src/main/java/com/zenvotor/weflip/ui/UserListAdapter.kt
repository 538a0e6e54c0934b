package com.zenvotor.weflip.ui

import android.content.Context
import android.widget.ArrayAdapter

import com.zenvotor.weflip.data.User

/**
 * The discovery page's list of nearby users; each row shows User.toString().
 */
class UserListAdapter(context: Context, users: ArrayList<User>) :
    ArrayAdapter<User>(context, android.R.layout.simple_list_item_1, users)
