// Stand-in for lite-http 1.x HttpParam: marker for classes that hold request parameters.
package com.litesuits.http.request.param;

public interface HttpParam {
}
