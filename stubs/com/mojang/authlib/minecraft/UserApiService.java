// Stand-in for authlib's user API service (UserApiService): only the members this mod calls.
package com.mojang.authlib.minecraft;

public interface UserApiService {
}
